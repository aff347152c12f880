/*
 * Keeps decoded asset photos in one process-wide LruCache, which evicts entries once their bitmaps
 * together pass an eighth of the maximum heap. On a miss, decoding is handed to an ImageLoadTask,
 * and that task fills the cache through put() when it finishes.
 */
package com.garvevik.nebula;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

/**
 * The app's one cache of decoded photos, keyed by asset path and bounded to an eighth of the
 * memory the app may use.
 */
public class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> drawables;

    private ImageCache() {
        // maxMemory is in bytes and sizeOf returns bitmap byte counts, so the capacity and the
        // entries use the same unit; a 64 MB heap, for example, allows 8 MB of bitmaps.
        drawables = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    /**
     * Synchronized so two threads can't both see null and create two caches.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * The cached drawable for the asset path, or null after starting loadTask (when given), which
     * puts the drawable here once it is decoded.
     */
    public BitmapDrawable getDrawable(String path, ImageLoadTask loadTask) {
        BitmapDrawable drawable = drawables.get(path);
        // With no task, a miss just returns null; PhotoViewerFragment calls it this way to peek at
        // the cache for a placeholder.
        if (drawable == null && loadTask != null) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    void put(String path, BitmapDrawable drawable) {
        drawables.put(path, drawable);
    }
}
