package com.pingan.papush.push.util;

import java.util.Locale;

/**
 * Vendor push channels by device maker. On these devices the vendor channel delivers the clicks
 * itself, so the activity hook leaves their push ids alone.
 */
public class RomUtils {

    /**
     * The sysFlag of the vendor channel for a maker ("xm", "hw", "vivo"), or null.
     */
    public static String getChannel(String manufacturer) {
        String m = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
        if (m.equals("xiaomi") || m.equals("redmi") || m.equals("blackshark")) {
            return "xm";
        }
        if (m.equals("huawei") || m.equals("honor")) {
            return "hw";
        }
        return m.equals("vivo") ? "vivo" : null;
    }

    public static boolean isExcludedManufacturer(String manufacturer) {
        return getChannel(manufacturer) != null;
    }

    /**
     * Makers whose own push SDKs (OPPO, Meizu: PushConfig's op and mz settings) report clicks.
     */
    public static boolean isExcludedVendor(String manufacturer) {
        String m = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
        return m.equals("oppo") || m.equals("oneplus") || m.equals("realme") || m.equals("meizu");
    }
}
