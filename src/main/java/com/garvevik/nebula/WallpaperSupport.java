/*
 * Offers the fallback path to the wallpaper. canLaunchFallback checks that some activity resolves
 * ACTION_SET_WALLPAPER, because startActivity in launchFallback throws ActivityNotFoundException
 * when none does.
 */
package com.garvevik.nebula;

import android.app.Activity;
import android.content.Intent;

/**
 * How a photo becomes the wallpaper: through the "set as" chooser, or the system's own wallpaper
 * screen when no app answers the chooser.
 */
public class WallpaperSupport {

    /**
     * Whether to go through the "set as" chooser even where the SDK alone would set the
     * wallpaper directly.
     */
    public static boolean useChooser() {
        // Always true, so the chooser is used on every SDK level.
        return true;
    }

    /**
     * Whether the device has a screen for ACTION_SET_WALLPAPER.
     */
    public static boolean canLaunchFallback() {
        return new Intent(Intent.ACTION_SET_WALLPAPER)
                .resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    public static void launchFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
