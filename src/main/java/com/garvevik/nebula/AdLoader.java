/*
 * Creates the one interstitial helper on first use and places banner views into a screen's ad
 * layout. The helper is built from the Application instance and asks for an ad at once. A banner
 * needs the ad network to be started: the first call only starts it and returns with nothing
 * shown, and the screen's onDelayedAdLoad must call back in.
 */
package com.garvevik.nebula;

import android.widget.LinearLayout;

import com.garvevik.nebula.ads.AdUnits;

import standin.adnetwork.AdNetwork;
import standin.adnetwork.BannerView;

/**
 * Loads the screens' banners and holds the program's one interstitial helper.
 */
public class AdLoader {

    private static InterstitialHelperBase interstitialHelper;

    public static InterstitialHelperBase getInterstitialHelper() {
        // Needs AndromoApplication.onCreate to have run, since the helper is built from its
        // instance.
        if (interstitialHelper == null) {
            interstitialHelper = new InterstitialHelper(AndromoApplication.getInstance());
            interstitialHelper.requestAd();
        }
        return interstitialHelper;
    }

    public static void reloadInterstitial() {
        getInterstitialHelper().requestAd();
    }

    public static void loadAd(AndromoActivity activity, LinearLayout adLayout) {
        loadBannerAd(activity, adLayout, AdUnits.INDEX);
    }

    /**
     * Shows the unit's banner in adLayout. Before the ad network has started, it starts it and
     * the screen's onDelayedAdLoad() asks again once it has.
     */
    public static void loadBannerAd(final AndromoActivity activity, LinearLayout adLayout, String unit) {
        if (!AdNetwork.isStarted()) {
            AdNetwork.start(activity, new Runnable() {
                @Override
                public void run() {
                    activity.onDelayedAdLoad();
                }
            });
            return;
        }
        // Clearing first keeps a repeated call from stacking a second banner in the same layout.
        adLayout.removeAllViews();
        adLayout.addView(new BannerView(activity, unit));
    }
}
