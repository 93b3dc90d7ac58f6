package com.pingan.papush.push.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and counters, one SharedPreferences file. getValue/putValue/put are the same
 * store as getPref/putPref. Before init, reads give the default and writes are dropped.
 */
public class PrefUtils {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("papush_pref", Context.MODE_PRIVATE);
    }

    /**
     * The stored value when it has the default's type, else the default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPref(String key, T defValue) {
        Object value = prefs == null ? null : prefs.getAll().get(key);
        return value != null && (defValue == null || defValue.getClass().isInstance(value)) ? (T) value : defValue;
    }

    public static void putPref(String key, Object value) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static Integer getValue(String key, Integer defValue) {
        return getPref(key, defValue);
    }

    public static void putValue(String key, Integer value) {
        putPref(key, value);
    }

    public static void put(String key, int value) {
        putPref(key, value);
    }
}
