/*
 * Small helpers for the SDK: parsing config flags, reading the clock, signing requests, parsing
 * skip lists, keeping a persistent device id and checking elapsed time.
 */
package com.pingan.datalib.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonPrimitive;
import com.pingan.datalib.cominfo.CommonBean;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.UUID;

/**
 * @description SDK 通用工具类
 */
public class AppUtil {
    private static final String SP_KEY_DEVICE_ID = "sp_key_device_id";

    /**
     * 配置开关：1 为打开
     */
    public static boolean parstBool(int value) {
        return value == 1;
    }

    /**
     * 日志缓存的键
     */
    public static String getSystemTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 日志时间戳 ts，毫秒
     */
    public static long getTs() {
        return System.currentTimeMillis();
    }

    /**
     * 请求签名：md5(appid + time + appkey) 的十六进制小写
     */
    public static String getSignValue(String time) {
        try {
            // A null appid or appkey is joined as the text "null". Example: appid "a", time "1"
            // and appkey "k" hash the string "a1k".
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((CommonBean.appid + time + CommonBean.appkey).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask gives a value from 0 to 255, so each byte becomes exactly two hex
                // digits (-1 becomes "ff"), and 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
            return "";
        }
    }

    /**
     * 配置里逗号分隔的不采集 id 转成 map。键是 json 值，与日志里 get("pageID") / get("eventID") 取到的值相比较
     */
    public static HashMap transString2Map(String ids) {
        HashMap<JsonPrimitive, String> map = new HashMap<>();
        // ids must not be null. Example: "p1, p2,," yields keys "p1" and "p2"; split drops the
        // trailing empty items and the check skips blank ones.
        for (String id : ids.split(",")) {
            if (!TextUtils.isEmpty(id.trim())) {
                map.put(new JsonPrimitive(id.trim()), id.trim());
            }
        }
        return map;
    }

    /**
     * 设备标识：首次生成后保存，之后一直不变
     */
    public static String getDeviceId(Context context) {
        String deviceId = SPUtil.getString(context, SP_KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(deviceId)) {
            // A random UUID without dashes (32 hex characters), saved through SPUtil so later
            // calls return the same value.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            SPUtil.putString(context, SP_KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    /**
     * 距 start 还不到 gap 毫秒
     */
    public static boolean isTimeInterval(long start, long gap) {
        // Example: with start 1000 and gap 500, a current time of 1400 gives 400 < 500, so true;
        // at 1500 the result is false.
        return System.currentTimeMillis() - start < gap;
    }
}
