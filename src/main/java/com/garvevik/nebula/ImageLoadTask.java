/*
 * Works in two stages. On a pool thread, doInBackground reads the asset twice, first only its
 * bounds and then its pixels at a power-of-two sample size, and stores the result in ImageCache.
 * On the main thread, onPostExecute sets the result on the ImageView. The tag check there keeps a
 * recycled view, whose tag now names a different asset, from getting the old photo.
 */
package com.garvevik.nebula;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset photo off the main thread, down to about the size of its ImageView, caches it
 * and shows it while the view's tag still names the asset.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    private final ImageView imageView;
    private final String assetPath;
    private final int size;

    public ImageLoadTask(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // The larger layout dimension is the target. Missing params, or a value of 0 or below such
        // as MATCH_PARENT or WRAP_CONTENT on both sides, leave size at 0 or below, and then the
        // loop below never downsamples.
        size = params != null ? Math.max(params.width, params.height) : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            // The bounds pass only fills outWidth and outHeight and returns no bitmap, so the flag
            // must be cleared before the real decode.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while halving the shorter side once more still leaves at
            // least size pixels. Example: a 240x320 photo for an 80 px cell gives 240/2 = 120 ≥
            // 80, so the sample size becomes 2; 240/4 = 60 < 80 stops there, and the decode is
            // 120x160.
            while (size > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(options);
            // decodeStream returns null for data it can't decode; the task then caches nothing and
            // shows nothing.
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(imageView.getResources(), bitmap);
            ImageCache.getInstance(imageView.getContext()).put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        // Each decode opens a fresh stream, because the bounds pass has already read the first
        // one.
        InputStream in = imageView.getContext().getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable != null && assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}
