/*
 * Wraps an activity start in a Runnable and hands it to the shared interstitial helper, which
 * decides when the start runs relative to its ad.
 */
package com.garvevik.nebula;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen through the interstitial helper, which runs the start around its ad.
 */
public class ActivityLauncher {

    public static void start(final Activity activity, final Intent intent) {
        AdLoader.getInterstitialHelper().runWhenReady(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
