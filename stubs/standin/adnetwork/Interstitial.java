/*
 * load copies the static fill flag, show uses up a loaded ad, and dismiss and failToShow call the
 * listener only while showing.
 */
package standin.adnetwork;

/**
 * Stand-in for an ad network's interstitial: it has no ad to show (no fill) unless a test's own
 * call to setFill gives it one. dismiss() and failToShow() stand for the user closing a shown ad
 * and the ad failing while it shows.
 */
public class Interstitial {

    public interface Listener {
        void onAdDismissed();

        void onAdFailedToShow();
    }

    private static boolean fill;

    private final Listener listener;
    private boolean loaded;
    private boolean showing;

    public Interstitial(Listener listener) {
        this.listener = listener;
    }

    public static void setFill(boolean hasFill) {
        fill = hasFill;
    }

    public void load() {
        loaded = fill;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        showing = true;
        return true;
    }

    public void dismiss() {
        if (showing) {
            showing = false;
            listener.onAdDismissed();
        }
    }

    public void failToShow() {
        if (showing) {
            showing = false;
            listener.onAdFailedToShow();
        }
    }
}
