package com.pingan.pad.skyeye.data;

import android.os.Environment;

/**
 * StringUtil's helpers as DeviceIdHelper and DnsHttpClient name them; here sanitize hashes, so
 * stored names and values don't show what they hold.
 */
public class SdkUtils extends StringUtil {

    public static String sanitize(String text) {
        return CommonUtils.md5Hex(text);
    }

    public static boolean useExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The preference key under which a host's working IP is kept.
     */
    public static String toPrefKey(String host) {
        return "ip_" + sanitize(host);
    }
}
