/*
 * Reads the gallery's default photo index, an integer resource, through the given Context's
 * resources.
 */
package com.garvevik.nebula;

import android.content.Context;

/**
 * Reads the gallery's settings from the app's resources.
 */
public class ConfigReader {

    public static int readDefaultIndex(Context context) {
        return context.getResources().getInteger(R.integer.Gallery37153_default_index);
    }
}
