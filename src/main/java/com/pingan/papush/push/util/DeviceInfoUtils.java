/*
 * Static getters for device facts: OS release, maker, brand and model from Build, and screen size,
 * locale and time zone from the context and the JVM.
 */
package com.pingan.papush.push.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device description sent once to the statistics endpoint.
 */
public class DeviceInfoUtils {

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getMade() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Width x height in pixels, e.g. "1080x1920".
     */
    public static String getScreen(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // DisplayMetrics follows the current orientation, so a screen that reads "1080x1920" in
        // portrait reads "1920x1080" in landscape.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getLang(Context context) {
        return locale(context).getLanguage();
    }

    public static String getCountry(Context context) {
        return locale(context).getCountry();
    }

    public static String getZone(Context context) {
        // The process's default zone id, such as "Europe/Berlin".
        return TimeZone.getDefault().getID();
    }

    private static Locale locale(Context context) {
        // The configuration's primary locale; getLang and getCountry both read it.
        return context.getResources().getConfiguration().locale;
    }
}
