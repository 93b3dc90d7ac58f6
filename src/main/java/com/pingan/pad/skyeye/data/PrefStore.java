/*
 * Named wrappers over PreferenceHelper's string access, plus a read of the app's default
 * preferences; the SkyEye methods fix the file to skyEyeFile.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * PreferenceHelper's access as DeviceIdHelper and DnsHttpClient name it.
 */
public class PrefStore extends PreferenceHelper {
    /**
     * The one file that getSkyEyeString and putSkyEyeString read and write.
     */
    private static final String skyEyeFile = "SkyEyepref_longtime";

    public static String getString(Context context, String file, String key, String def) {
        return getString2(context, file, key, def);
    }

    /**
     * Reads the app's default preferences.
     */
    public static String getDefaultString(Context context, String key, String def) {
        // Unlike the other reads, this has no catch: a null context, or a value of another type
        // under key, throws to the caller.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    public static String getSkyEyeString(Context context, String key, String def) {
        return getString2(context, skyEyeFile, key, def);
    }

    public static void putSkyEyeString(Context context, String key, String value) {
        putString(context, skyEyeFile, key, value);
    }
}
