package com.pingan.pad.skyeye.data;

/**
 * 1 while the device is connected, else 0.
 */
public class NetworkStatus {
    public static int getStatus() {
        return TelephonyInfo.checkOnline(SdkConfig.appContext) ? 1 : 0;
    }
}
