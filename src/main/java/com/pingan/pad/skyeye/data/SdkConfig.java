/*
 * Holds process-wide static configuration for the tracker. initConfig is called from
 * SkyEyeTracker2.init after appContext is set; it fills the app id and channel, persists them
 * through SkyEyePrefs and reloads networkType and sessionKey from there. The getters fall back to
 * SkyEyePrefs when the in-memory value is empty, so stored values come back after a restart.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SdkConfig {
    /**
     * sessionTimeoutMs is 120000 ms (2 minutes); backgroundWaitMs, 30000 ms, is the delay onPause
     * gives the session-end check.
     */
    public static int sessionTimeoutMs = 2 * 60 * 1000;
    public static long backgroundWaitMs = 30 * 1000L;
    public static String appId = "";
    public static String appChannel = "Default";
    public static String deviceIdCache;
    public static String appSecret;
    public static List<String> extraAppIds;

    public static Context appContext = null;
    public static Handler mainHandler = null;
    public static long lastActiveTime;
    public static String sessionKey;
    public static long lastSessionTime = 0;
    public static boolean inBackground = false;
    public static boolean enableUpload = true;
    public static boolean enableLog = true;
    public static boolean enableTracking = false;
    public static boolean enableSync = true;
    public static boolean enableAutoPage = true;

    public static int networkType;

    public static String motionState = "STILL";

    public static boolean debugMode = false;

    private static int sdkMode = 1;

    public static final Map<String, Object> extraParams = new TreeMap<String, Object>();

    /**
     * The context is only null-checked; with an empty appId and a non-null context the stored id
     * is read and cached in appId.
     */
    public static String getAppId(Context context) {
        if (StringUtil.isEmpty(appId) && context != null) {
            appId = SkyEyePrefs.getAppId();
        }

        return appId;
    }

    /**
     * Builds a new list on each call, with the three fixed ids first and any extraAppIds appended
     * in order, so callers may modify the result.
     */
    public static List<String> getExtraAppIds() {
        List<String> result = new ArrayList<String>();
        result.add("APP_ID_PLACEHOLDER_1");
        result.add("APP_ID_PLACEHOLDER_2");
        result.add("APP_ID_PLACEHOLDER_3");

        if (extraAppIds != null) {
            result.addAll(extraAppIds);
        }

        return result;
    }

    public static void setMode(int mode) {
        sdkMode = mode;
    }

    /**
     * A dashed id keeps its second segment, so "ab-123-x" becomes "123"; "ab-" splits into one
     * element, the index throws, and appId becomes null; mainHandler is created only if appContext
     * was set before this call.
     */
    public static void initConfig(String id, String channel) {
        if (appContext != null) {
            mainHandler = new Handler(appContext.getMainLooper());
        }

        if (id != null && !id.trim().isEmpty()) {//假如id不为空
            if (id.contains("-")) {
                try {
                    final String[] tmp = id.split("-");
                    id = tmp[1];
                } catch (Throwable th) {
                    id = null;
                }
            }
        }

        appId = id;

        // A null or blank channel leaves the previous appChannel, initially "Default", in place.
        if (channel == null || channel.trim().isEmpty()) {
        } else {
            appChannel = channel;
        }

        SkyEyePrefs.setAppId(appId);
        SkyEyePrefs.setChannel(appChannel);
        //networkType从设置的信息中获取
        networkType = SkyEyePrefs.getNetworkType();
        sessionKey = SkyEyePrefs.getSessionKey();
    }

    public static String getAppChannel() {
        if (StringUtil.isEmpty(appChannel) || "Default".equals(appChannel)) {
            appChannel = SkyEyePrefs.getChannel();
        }

        return appChannel;
    }

    public static boolean isDefaultMode() {
        return sdkMode == 1;
    }
}
