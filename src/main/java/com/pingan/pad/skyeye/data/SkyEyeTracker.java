package com.pingan.pad.skyeye.data;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Public facade of the analytics SDK: the tracking SDK calls it directly and the push SDK reaches
 * getDeviceId(Context, IdentifierListener) by reflection.
 */
public class SkyEyeTracker {
    public static boolean TEST_ON = false;
    public static boolean LOG_ON = false;
    public static boolean MAC_ON = false;

    public interface IdentifierListener {
        void onSupport(String id);
    }

    public static void init(Context context) {
        init(context, null, null);
    }

    public static void init(Context context, String appId, String channel) {
    }

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, null, null);
    }

    public static void onEvent(Context context, String eventId, String eventLabel) {
        onEvent(context, eventId, eventLabel, null);
    }

    public static void onEvent(Context context, String eventId, String eventLabel, Map eventMap) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onPageStart(Context context, String pageName) {
        onPageStart(context, pageName, null);
    }

    public static void onPageStart(Context context, String pageName, Map<String, Object> extend) {
    }

    public static void onPageEnd(Context context, String pageName) {
        onPageEnd(context, pageName, null);
    }

    public static void onPageEnd(Context context, String pageName, Map<String, Object> extend) {
    }

    public static void setGlobalKV(String key, Object value) {
    }

    public static void removeGlobalKV(String key) {
    }

    public static void getDeviceId(Context context, IdentifierListener listener) {
    }
}
