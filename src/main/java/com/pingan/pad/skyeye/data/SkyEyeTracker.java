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

    /**
     * Copies the public flags into the switches the engine reads, then starts it.
     */
    public static void init(Context context, String appId, String channel) {
        SkyEyeAnalytics.enableAutoTrack = TEST_ON;
        SkyEyeAnalytics.enableLog = LOG_ON;
        CommonUtils.supported = MAC_ON;
        SkyEyeTracker2.init(context, appId, channel);
    }

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, null, null);
    }

    public static void onEvent(Context context, String eventId, String eventLabel) {
        onEvent(context, eventId, eventLabel, null);
    }

    @SuppressWarnings("unchecked")
    public static void onEvent(Context context, String eventId, String eventLabel, Map eventMap) {
        SkyEyeTracker2.onEvent(context, eventId, eventLabel, eventMap);
    }

    public static void onResume(Activity activity) {
        SkyEyeTracker2.onResume(activity, activity.getClass().getName(), false, false);
    }

    public static void onPause(Activity activity) {
        SkyEyeTracker2.onPause(activity, activity.getClass().getName(), false);
    }

    public static void onPageStart(Context context, String pageName) {
        onPageStart(context, pageName, null);
    }

    public static void onPageStart(Context context, String pageName, Map<String, Object> extend) {
        SkyEyeTracker2.onPageStart(context, pageName, extend);
    }

    public static void onPageEnd(Context context, String pageName) {
        onPageEnd(context, pageName, null);
    }

    public static void onPageEnd(Context context, String pageName, Map<String, Object> extend) {
        SkyEyeTracker2.onPageEnd(context, pageName, extend, false);
    }

    /**
     * Adds a key sent with every later event.
     */
    public static void setGlobalKV(String key, Object value) {
        SdkConfig.extraParams.put(key, value);
    }

    public static void removeGlobalKV(String key) {
        SdkConfig.extraParams.remove(key);
    }

    /**
     * Looks the device id up on the SDK's background thread and hands it to the listener.
     */
    public static void getDeviceId(Context context, IdentifierListener listener) {
        if (SdkConfig.appContext == null) {
            SdkConfig.appContext = context.getApplicationContext();
        }
        StringUtil.execute(new IdentifierCallbackTask(context, listener));
    }
}
