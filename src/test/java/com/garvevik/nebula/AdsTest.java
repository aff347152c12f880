/*
 * Robolectric tests of ad behaviour. They check the banners on both screens and that the real
 * InterstitialHelper holds a grid tap's activity start until the ad is dismissed. A scripted
 * Helper subclass records "show" and action names to pin down when each AdState runs the pending
 * action. The interstitial helper is a static singleton shared by every test, so noFill turns fill
 * off and reloads after each one; that keeps one test's loaded ad from reaching the next.
 */
package com.garvevik.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.adnetwork.BannerView;
import standin.adnetwork.Interstitial;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void noFill() {
        // Fill is turned off before the reload, so the request made next is one without fill.
        Interstitial.setFill(false);
        AdLoader.reloadInterstitial();
    }

    private static void assertBanner(Activity activity) {
        ViewGroup adLayout = (ViewGroup) activity.findViewById(R.id.contentAdLayout);
        assertEquals(1, adLayout.getChildCount());
        assertTrue(adLayout.getChildAt(0) instanceof BannerView);
    }

    @Test
    public void eachScreenShowsItsBanner() throws Exception {
        // openPhoto goes through the grid, so the pager's banner is checked first and a freshly
        // started grid's after it.
        Gallery37153_Content pager = Launch.openPhoto(0);
        assertBanner(pager);
        assertBanner(Launch.start());
    }

    @Test
    public void tapOpensThePagerAroundTheInterstitial() throws Exception {
        InterstitialHelper helper = (InterstitialHelper) AdLoader.getInterstitialHelper();
        Interstitial.setFill(true);
        // Reloading after fill is turned on gives the shared helper a loaded ad before the tap.
        AdLoader.reloadInterstitial();
        Activity grid = Launch.start();
        Launch.cell(grid, 2).performClick();
        // The setting runs the start once the ad is dismissed, or fails.
        assertTrue(helper.isShowing());
        // No activity has started yet: the start is held while the ad is on screen.
        assertNull(shadowOf(grid).getNextStartedActivity());

        helper.interstitial.dismiss();
        // Dismissal releases the held start with the tapped position 2, and the test expects a
        // loaded ad again afterwards.
        assertEquals(2, shadowOf(grid).getNextStartedActivity().getIntExtra("index_position", -1));
        assertTrue(helper.isLoaded());
    }

    /** A helper whose ad is loaded or not, and that tells when it shows. */
    private static final class Helper extends InterstitialHelperBase {
        final List<String> events = new ArrayList<String>();
        int state;
        boolean loaded = true;

        /**
         * Each action records its name when run, so events shows show attempts and runs in order.
         */
        Runnable action(final String name) {
            return new Runnable() {
                @Override
                public void run() {
                    events.add(name);
                }
            };
        }

        @Override
        protected boolean canShowAd(Activity actionParent) {
            return loaded;
        }

        @Override
        protected boolean isLoaded() {
            return loaded;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isShowing() {
            return false;
        }

        @Override
        protected boolean tryShow() {
            events.add("show");
            // Records every show attempt and reports success only while loaded.
            return loaded;
        }

        @Override
        protected void requestAd() {
        }
    }

    /**
     * Builds a helper with the given state and queues one action, so events holds what
     * runWhenReady does straight away.
     */
    private static Helper shown(int state, String action) {
        Helper helper = new Helper();
        helper.state = state;
        helper.runWhenReady(helper.action(action));
        return helper;
    }

    @Test
    public void actionRunsWhereTheStateSays() throws Exception {
        Launch.start();
        // The test expects RUN_BEFORE_SHOW to run the action before the show attempt, and
        // RUN_AFTER_SHOW to run it right after.
        assertEquals(Arrays.asList("a", "show"), shown(AdState.RUN_BEFORE_SHOW, "a").events);
        assertEquals(Arrays.asList("show", "a"), shown(AdState.RUN_AFTER_SHOW, "a").events);

        Helper onDismiss = shown(AdState.RUN_ON_DISMISS, "a");
        // Under RUN_ON_DISMISS a failure runs nothing and the action waits for dismissal;
        // RUN_ON_DISMISS_OR_FAILURE runs it on the failure too.
        onDismiss.onAdFailed();
        assertEquals(Arrays.asList("show"), onDismiss.events);
        onDismiss.onDismissed();
        assertEquals(Arrays.asList("show", "a"), onDismiss.events);

        Helper onFailure = shown(AdState.RUN_ON_DISMISS_OR_FAILURE, "a");
        onFailure.onAdFailed();
        assertEquals(Arrays.asList("show", "a"), onFailure.events);

        // With no loaded ad the show is still attempted and fails, and the action runs at once
        // even under RUN_ON_DISMISS.
        Helper noAd = new Helper();
        noAd.loaded = false;
        noAd.state = AdState.RUN_ON_DISMISS;
        noAd.runWhenReady(noAd.action("a"));
        assertEquals(Arrays.asList("show", "a"), noAd.events);
    }

    @Test
    public void actionIsReplacedBeforeItRunsAndRunsAtMostOnce() throws Exception {
        Launch.start();
        Helper helper = shown(AdState.RUN_ON_DISMISS, "a");
        // A second runWhenReady before dismissal tries another show and replaces "a" with "b"; the
        // second dismissal then runs nothing more.
        helper.runWhenReady(helper.action("b"));
        helper.onDismissed();
        helper.onDismissed();
        assertEquals(Arrays.asList("show", "show", "b"), helper.events);
    }
}
