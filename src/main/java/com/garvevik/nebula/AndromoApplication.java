/*
 * Keeps the running Application in a static field from onCreate on, so getInstance() returns null
 * if it is called before the Application has been created.
 */
package com.garvevik.nebula;

import android.app.Application;

/**
 * The app's Application; getInstance() gives it to code that has no Context of its own.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
