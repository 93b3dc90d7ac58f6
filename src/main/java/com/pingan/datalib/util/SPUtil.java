/*
 * Reads and writes strings and longs in the SDK's own private preferences file "datalib_sp", which
 * also stores AppUtil's device id.
 */
package com.pingan.datalib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 自用的 SharedPreferences
 */
public class SPUtil {
    private static final String SP_NAME = "datalib_sp";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply saves in the background, so the value can be read at once but may not yet be on
        // disk.
        sp(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return sp(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }
}
