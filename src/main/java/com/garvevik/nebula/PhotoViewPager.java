/*
 * A ViewPager with both standard constructors, the two-argument one being the one layout inflation
 * uses, plus a public activeView field that has no accessor.
 */
package com.garvevik.nebula;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo pager; activeView is the page view in use, cleared when another page is selected.
 */
public class PhotoViewPager extends ViewPager {

    public View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
