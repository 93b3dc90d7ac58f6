package com.pingan.pad.skyeye.data;

import android.content.Context;

/**
 * The device token of an IFAA (biometric) service. This app bundles no IFAA service, so there is
 * no token.
 */
public class IfaaAdapterLoader {
    public static String getDeviceToken(Context context) {
        return null;
    }
}
