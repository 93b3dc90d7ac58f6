/*
 * Collects the common parameters attached to each log into static fields, reading them once each
 * time an instance is built. The values cover app identity (from the arguments or manifest
 * meta-data), version, locale, saved location, screen density, network, device model and several
 * device identifiers. Each construction overwrites every field except user_id, which only
 * setUser_id writes, so the most recently built instance sets the values for the whole process.
 */
package com.pingan.datalib.cominfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pingan.datalib.sphandler.FastSharedPreferences;
import com.pingan.datalib.util.AppUtil;
import com.pingan.datalib.util.LogUtil;

import java.util.Locale;

/**
 * 通用参数：创建时一次性读取，之后每条日志都带上
 * appid/appkey 没有通过接口传入时，从 manifest 的 meta-data DATALIB_APP_ID / DATALIB_APP_KEY 读取，渠道为 DATALIB_CHANNEL
 */
public class CommonBean {
    public static String appid;
    public static String appkey;
    public static String chanid;
    public static String app_version_code;
    public static String app_version_name;
    public static String user_id;
    public static String language;
    public static String latitude;
    public static String longitude;
    public static String screen_dpi;
    public static String network_type;
    public static String model;
    public static String manufacturer;
    public static String os;
    public static String os_version;
    public static String device_id;
    public static String imei;
    public static String macaddress;
    public static String androidid;

    public CommonBean(Context context) {
        // When the meta-data is missing, appid or appkey becomes null rather than raising an
        // error.
        this(context, metaData(context, "DATALIB_APP_ID"), metaData(context, "DATALIB_APP_KEY"));
    }

    public CommonBean(Context context, String appid, String appkey) {
        CommonBean.appid = appid;
        CommonBean.appkey = appkey;
        chanid = metaData(context, "DATALIB_CHANNEL");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app_version_code = String.valueOf(info.versionCode);
            app_version_name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, the version fields keep what an earlier construction left,
            // which is null the first time.
            LogUtil.printStackTrace(e);
        }
        language = Locale.getDefault().getLanguage();
        // Location comes from the "commons_param" store under lati/longi. It is "" when nothing
        // was saved, or when FastSharedPreferences.init had not run before that store was first
        // opened.
        FastSharedPreferences commonsParam = FastSharedPreferences.get("commons_param");
        latitude = commonsParam.getString("lati", "");
        longitude = commonsParam.getString("longi", "");
        screen_dpi = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        network_type = networkType(context);
        model = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        os = "Android";
        os_version = Build.VERSION.RELEASE;
        // AppUtil generates this id once and persists it, so it stays the same across launches.
        device_id = AppUtil.getDeviceId(context);
        imei = imei(context);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Stays "" when the wifi service or its connection info is unavailable.
        macaddress = wifiInfo == null ? "" : wifiInfo.getMacAddress();
        androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The constructors never touch user_id, so a value set before or after building an instance
     * survives later rebuilds.
     */
    public static void setUser_id(String userId) {
        user_id = userId;
    }

    /**
     * Returns the meta-data value as text; for example, a numeric entry 1001 becomes "1001".
     * Returns null when the key is absent or the package lookup fails.
     */
    private static String metaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null || metaData.get(key) == null ? null : String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns "NONE" unless an active network is connected; otherwise returns its type name, such
     * as "WIFI" or "MOBILE".
     */
    private static String networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    /**
     * 没有 READ_PHONE_STATE 权限（或 Android 10 起）拿不到，为 ""
     */
    private static String imei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }
}
