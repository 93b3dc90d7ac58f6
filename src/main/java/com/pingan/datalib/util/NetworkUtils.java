/*
 * Reads the name of the wifi network the device is connected to.
 */
package com.pingan.datalib.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 网络相关工具类
 */
public class NetworkUtils {

    /**
     * 当前连接的 wifi 名称，未连接 wifi 时为 ""
     */
    public static String getSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Covers a missing wifi service, missing connection info and the platform's unknown-SSID
        // placeholder.
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return "";
        }
        // Android wraps a readable SSID in double quotes, and these are removed; for example, a
        // quoted Home becomes Home.
        return info.getSSID().replace("\"", "");
    }
}
