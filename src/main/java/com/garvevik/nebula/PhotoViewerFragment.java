package com.garvevik.nebula;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of the photo pager: the photo, with its title and caption while captions are visible.
 * A long-press on the photo opens the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {

    private ImageCache imageCache;
    private View captionPanel;

    /**
     * captionsVisible is only the starting state; a null imageCache makes onCreateView fall back
     * to the shared cache.
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, ImageCache imageCache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString("assetPath", assetPath);
        args.putString("title", title);
        args.putString("caption", caption);
        args.putBoolean("captionsVisible", captionsVisible);
        fragment.setArguments(args);
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString("caption"));
        captionPanel = view.findViewById(R.id.caption_panel);
        // With hint false, the starting state is applied without the fade.
        setCaptionsVisible(args.getBoolean("captionsVisible"), false);

        // A page restored by the pager has lost its cache reference; the cache is the app's one.
        if (imageCache == null) {
            imageCache = ImageCache.getInstance(getActivity());
        }
        String assetPath = args.getString("assetPath");
        ImageView photo = view.findViewById(R.id.photo);
        // A null task makes getDrawable a lookup only; on a miss the placeholder is null and no
        // decoding starts here.
        Glide.with(this).load(Uri.parse("file:///android_asset/" + assetPath))
                .placeholder(imageCache.getDrawable(assetPath, null)).into(photo);
        registerForContextMenu(photo);
        return view;
    }

    /**
     * Shows or hides the title and caption; with hint the change fades in.
     */
    public void setCaptionsVisible(boolean visible, boolean hint) {
        // Stored even before the view exists. captionPanel is null then, so the view update is
        // skipped, and the call only sets the state the view will start with.
        getArguments().putBoolean("captionsVisible", visible);
        if (captionPanel != null) {
            captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (hint) {
                captionPanel.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
        }
    }
}
