/*
 * Sets up the application object, which stores itself in a static field when it is created. It
 * also hands out Settings objects that read values from the app's resources through the context
 * they are given.
 */
package com.dalnoro.android.common;

import android.app.Application;
import android.content.Context;

public class App extends Application {

    private static App instance;

    /**
     * Null until onCreate has run.
     */
    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Settings getSettings(Context context) {
        return new Settings(context);
    }

    /** The app's settings, read from its resources. */
    public static class Settings {

        private final Context context;

        private Settings(Context context) {
            this.context = context;
        }

        public String[] getCategories() {
            // Reads the string array from resources on every call; nothing is cached.
            return context.getResources().getStringArray(R.array.categories);
        }
    }
}
