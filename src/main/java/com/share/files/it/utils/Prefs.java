/*
 * Wraps one private SharedPreferences file, named after the package, for string values.
 */
package com.share.files.it.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String preferences of the app; an absent key reads as "".
 */
public class Prefs {

    private final SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getStringDetail(String key) {
        return preferences.getString(key, "");
    }

    public void setStringDetail(String key, String value) {
        // apply changes the values in memory at once and writes them to disk in the background.
        preferences.edit().putString(key, value).apply();
    }
}
