package com.garvevik.nebula;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds one pending action and runs it before the interstitial, after it, on dismissal or on
 * failure, depending on getState(). Each path that runs it also reloads the interstitial.
 */
public abstract class InterstitialHelperBase
{
    /**
     * Audio fields are static, so every helper instance shares the same receiver and its last
     * captured item.
     */
    boolean ready = true;
    private Runnable pendingAction;

    /* Audio state updated by AudioServiceReceiver */
    static android.support.v4.content.LocalBroadcastManager broadcastHelper;
    static AudioItem lastAudioItem;
    static Context appContext;
    static boolean audioPending;
    static AudioServiceReceiver audioReceiver;

    /**
     * Static broadcast receiver that stores the audio item sent with a pause broadcast while one is pending.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }

            final String INTENT_ACTION_KEY = "";

            /* Filter out events that are not action-oriented */
            String action = intent.getAction();
            if (!INTENT_ACTION_KEY.equals(action))
            {
                return;
            }

            /* Filter out events that we don't care about */
            String playbackState = intent.getStringExtra("");

            AudioPlayer.PlaybackState currentState = AudioPlayer.PlaybackState.valueOf(playbackState);
            switch (currentState)
            {
                // The item is kept only while audioPending is set. The flag is then cleared, so
                // only the first pause after it is set is stored.
                case Paused:
                    /* Store the audio item sent with the pause action. */
                    if (audioPending)
                    {
                        AudioItem audioItem = intent.getParcelableExtra("");

                        lastAudioItem = audioItem;
                        audioPending = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Executes the delayed runnable if it exists and clears the reference immediately.
     */
    private void runPendingAction()
    {
        // Cleared before running, so one registered action runs at most once even though several
        // paths call this, and an action it registers stays for the next call.
        if (pendingAction != null)
        {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    public String getPlacementId()
    {
        return "developer_forgot_about_this_one";
    }

    protected abstract boolean canShowAd(Activity actionParent);

    protected abstract boolean isLoaded();

    protected abstract int getState();

    protected abstract boolean isShowing();

    protected abstract boolean tryShow();

    protected abstract void requestAd();

    /**
     * Registers an action to run around the ad display, depending on the current state, and tries to show the ad.
     * @return Whether the ad could be shown
     */
    public final boolean runWhenReady(Runnable action)
    {
        // A new call replaces any action still pending from an earlier call.
        pendingAction = action;

        if (getState() == AdState.RUN_BEFORE_SHOW)
        {
            // In RUN_BEFORE_SHOW the action runs before the show attempt, so the later call below
            // finds nothing left to run.
            runPendingAction();

            AdLoader.reloadInterstitial();
        }

        boolean ok = tryShow();
        // If the ad could not be shown, the action runs now whatever the state, so the caller is
        // never left waiting.
        if (!ok || getState() == AdState.RUN_AFTER_SHOW)
        {
            runPendingAction();
            AdLoader.reloadInterstitial();
        }
        return ok;
    }

    /**
     * Call when the ad is dismissed so a pending action can run.
     */
    protected final void onDismissed()
    {
        // Dismissal always reloads the interstitial, even when the state does not run the action
        // here.
        if (getState() == AdState.RUN_ON_DISMISS || getState() == AdState.RUN_ON_DISMISS_OR_FAILURE)
        {
            runPendingAction();
        }

        AdLoader.reloadInterstitial();
    }

    protected final void onAdFailed()
    {
        // Only RUN_ON_DISMISS_OR_FAILURE runs the action on failure. Under RUN_ON_DISMISS it stays
        // pending until a later dismissal or another runWhenReady replaces it.
        if (getState() == AdState.RUN_ON_DISMISS_OR_FAILURE)
        {
            runPendingAction();
        }
        AdLoader.reloadInterstitial();
    }
}
