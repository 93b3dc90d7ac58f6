package com.ixreza.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The agent's stored settings (preferences "IxreZaSettings"): whether a device id may be read
 * from the system (true unless stored otherwise).
 */
public final class SettingsStore {
    private static SettingsStore instance;
    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences("IxreZaSettings", 0);
    }

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    public boolean isDeviceIdAllowed() {
        return prefs.getBoolean("deviceIdAllowed", true);
    }
}
