package com.ixreza.core;

import android.content.SharedPreferences;

import com.ixreza.agent.android.util.DataSender;

/**
 * Values kept across runs in the private preferences "IxreZaConfigFlags": the exit time and the
 * module switches of the last config response. A missing long reads 0.
 */
public final class ConfigFlags {
    private ConfigFlags() {
    }

    private static SharedPreferences prefs() {
        return DataSender.getContext().getSharedPreferences("IxreZaConfigFlags", 0);
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void setFlag(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
