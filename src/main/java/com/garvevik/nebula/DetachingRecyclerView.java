/*
 * A RecyclerView that clears its adapter each time it leaves the window, so after reattaching it
 * shows nothing until an adapter is set again.
 */
package com.garvevik.nebula;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detach adapter on window detach.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views while the null adapter replaces the old
        // one.
        swapAdapter(null, true);
    }
}
