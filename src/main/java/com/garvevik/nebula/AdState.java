/*
 * Plain int codes returned by getState(); InterstitialHelper takes its code from the
 * interstitial_run_state resource.
 */
package com.garvevik.nebula;

/**
 * When InterstitialHelperBase runs its pending action, as getState() gives it.
 */
public final class AdState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_DISMISS = 2;
    public static final int RUN_ON_DISMISS_OR_FAILURE = 3;
}
