/*
 * Reads and writes single typed values in named private SharedPreferences files. Each read wraps
 * the lookup in a catch-all and returns the caller's default on any failure; each write checks for
 * a context first and stores the value with apply.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences access by file and key. A read gives the default when there is no context or
 * the stored value has another type; a write without a context is dropped.
 */
public class PreferenceHelper {

    private static SharedPreferences prefs(Context context, String file) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString2(Context context, String file, String key, String def) {
        try {
            // A null context makes prefs throw a NullPointerException, which the catch turns into
            // def.
            return prefs(context, file).getString(key, def);
        } catch (Throwable t) {
            return def;
        }
    }

    public static long getLong(Context context, String file, String key, long def) {
        try {
            return prefs(context, file).getLong(key, def);
        } catch (Throwable t) {
            return def;
        }
    }

    public static int getInt(Context context, String file, String key, int def) {
        try {
            return prefs(context, file).getInt(key, def);
        } catch (Throwable t) {
            return def;
        }
    }

    public static void putString(Context context, String file, String key, String value) {
        if (context != null) {
            // apply updates the in-memory values at once, so a read right after sees the new
            // value, and writes to disk in the background without reporting a failure.
            prefs(context, file).edit().putString(key, value).apply();
        }
    }

    public static void putLong(Context context, String file, String key, long value) {
        if (context != null) {
            prefs(context, file).edit().putLong(key, value).apply();
        }
    }

    public static void putInt(Context context, String file, String key, int value) {
        if (context != null) {
            prefs(context, file).edit().putInt(key, value).apply();
        }
    }
}
