/*
 * Reads the wallpaper_disabled boolean resource through the Application instance, so it needs
 * AndromoApplication.onCreate to have run.
 */
package com.garvevik.nebula;

/**
 * What this build of the app offers in its market listing.
 */
public class MarketLauncher {

    /**
     * Whether setting wallpapers is turned off for this build (the wallpaper_disabled setting).
     */
    public static boolean isWallpaperDisabled() {
        return AndromoApplication.getInstance().getResources().getBoolean(R.bool.wallpaper_disabled);
    }
}
