/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each call reopens the
 * file through getPrefs, and each setter saves its single change with apply.
 */
package com.privatro.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in one SharedPreferences file. Absent keys read as null,
 * 0 or false.
 */
public final class PreferenceStore {
    private static final String PREFS_NAME = "privatro";

    private PreferenceStore() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    private static SharedPreferences getPrefs(Context context) {
        // Every call opens the same file name with MODE_PRIVATE, so reads see earlier writes and
        // other apps cannot read the file.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, Context context) {
        return getPrefs(context).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void setString(String key, String value, Context context) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // getString right after this sees the new value.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static long getLong(String key, Context context) {
        return getPrefs(context).getLong(key, 0);
    }

    public static void setLong(String key, long value, Context context) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, Context context) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value, Context context) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }
}
