/*
 * Wraps the app-private preferences file "newstand_prefs". getInstance returns a new wrapper on
 * each call, but all wrappers read and write the same file.
 */
package com.newstand.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SharedPreferenceUtility {

    private final SharedPreferences preferences;

    private SharedPreferenceUtility(Context context) {
        // The application context is used, so a wrapper keeps no reference to the activity that
        // created it.
        preferences = context.getApplicationContext().getSharedPreferences("newstand_prefs", Context.MODE_PRIVATE);
    }

    public static SharedPreferenceUtility getInstance(Context context) {
        return new SharedPreferenceUtility(context);
    }

    public void setBoolean(String key, boolean value) {
        // apply() writes to disk in the background, while reads through the same preferences see
        // the new value at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
