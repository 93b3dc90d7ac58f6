package com.ixreza.common;

import java.util.regex.Pattern;

/**
 * Host name checks for the native DNS events.
 */
public final class HostnameUtil {
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)");

    private HostnameUtil() {
    }

    /** Blank names, localhost and address literals are not lookups worth recording. */
    public static boolean isIgnored(String hostname) {
        return hostname == null || hostname.trim().length() == 0 || "localhost".equals(hostname)
                || isIpv4(hostname) || hostname.contains(":");
    }

    public static boolean isIpv4(String address) {
        return address != null && IPV4.matcher(address).matches();
    }
}
