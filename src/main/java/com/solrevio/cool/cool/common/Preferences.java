/*
 * Reads and writes strings in the given context's default SharedPreferences. apply writes to disk
 * in the background, but a read in the same process sees the new value at once.
 */
package com.solrevio.cool.cool.common;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * String values kept in the app's default SharedPreferences.
 */
public class Preferences {

    /**
     * Returns null for a key that was never put.
     */
    public static String getStrValue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void putValue(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
