package com.pingan.pad.skyeye.data;

import android.content.Context;

/**
 * The switches the engine reads; SkyEyeTracker.init copies the public flags into them.
 */
public class SkyEyeAnalytics {
    /**
     * Test environment (SkyEyeTracker.TEST_ON).
     */
    public static boolean enableAutoTrack = false;
    /**
     * Debug logging (SkyEyeTracker.LOG_ON).
     */
    public static boolean enableLog = false;
    /**
     * Intranet hosts.
     */
    public static boolean enableNetwork = false;
    /**
     * Optional view crawler.
     */
    public static boolean enableLifecycle = false;

    public static String getDeviceId(Context context) {
        return SkyEyeTracker2.getDeviceId(context);
    }
}
