/*
 * Adapts the ad network's Interstitial to InterstitialHelperBase. The base's load, show and query
 * hooks are forwarded to the interstitial, and the network's dismiss and failure callbacks become
 * onDismissed and onAdFailed. The run state is read once from resources when the helper is
 * constructed.
 */
package com.garvevik.nebula;

import android.app.Activity;
import android.content.Context;

import standin.adnetwork.Interstitial;

/**
 * The program's interstitial helper, over the ad network's interstitial. When it runs its action
 * is the interstitial_run_state setting.
 */
public class InterstitialHelper extends InterstitialHelperBase implements Interstitial.Listener {

    /**
     * AdsTest dismisses the ad directly through this field.
     */
    final Interstitial interstitial = new Interstitial(this);
    private final int state;

    public InterstitialHelper(Context context) {
        state = context.getResources().getInteger(R.integer.interstitial_run_state);
    }

    @Override
    protected boolean canShowAd(Activity actionParent) {
        // Needs a loaded ad that is not already on screen.
        return isLoaded() && !isShowing();
    }

    @Override
    protected boolean isLoaded() {
        return interstitial.isLoaded();
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean isShowing() {
        return interstitial.isShowing();
    }

    @Override
    protected boolean tryShow() {
        return interstitial.show();
    }

    @Override
    protected void requestAd() {
        interstitial.load();
    }

    @Override
    public void onAdDismissed() {
        onDismissed();
    }

    @Override
    public void onAdFailedToShow() {
        onAdFailed();
    }
}
