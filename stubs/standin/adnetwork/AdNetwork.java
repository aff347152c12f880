/*
 * isStarted becomes true only when start's posted main-looper message runs.
 */
package standin.adnetwork;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for an ad network's SDK (an ad service is not rebuilt here): starting it makes no
 * network call; it finishes on the main thread's next turn.
 */
public class AdNetwork {

    private static boolean started;

    public static boolean isStarted() {
        return started;
    }

    public static void start(Context context, final Runnable onStarted) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                started = true;
                onStarted.run();
            }
        });
    }
}
