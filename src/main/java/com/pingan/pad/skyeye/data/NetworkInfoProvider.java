package com.pingan.pad.skyeye.data;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device ids for the fallback id: the hardware serial and the Android id.
 */
public class NetworkInfoProvider {

    public static String getNetworkInfoId(Context context) {
        return Build.SERIAL;
    }

    public String getAlternateId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable t) {
            return "";
        }
    }
}
