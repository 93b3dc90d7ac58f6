package com.pingan.pad.skyeye.data;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;

public class CommonUtils extends StringUtil {
    /**
     * Whether the MAC address may be reported (SkyEyeTracker.MAC_ON).
     */
    public static boolean supported = false;

    /**
     * Loads the analytics address from the app's manifest meta-data (SKYEYE_HOST) into
     * ApiConstants, once a context is known.
     */
    public static synchronized void ensureInitialized() {
        if (ApiConstants.httpsHost != null || SdkConfig.appContext == null) {
            return;
        }
        try {
            Bundle meta = SdkConfig.appContext.getPackageManager().getApplicationInfo(
                    SdkConfig.appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String host = meta == null ? null : meta.getString("SKYEYE_HOST");
            if (host != null) {
                ApiConstants.httpsHost = host;
                ApiConstants.httpHost = host;
                ApiConstants.hostNames = new String[]{host};
            }
        } catch (Throwable t) {
            Logger.logThrowable(t);
        }
    }

    /**
     * Reads a hidden string under its key. The decoding is not part of this tree, so the text is
     * handed back unchanged (see TextUtil).
     */
    public static String decodeWithKey(String text, String key) {
        return text;
    }

    /**
     * The payload transform of the upload format: each byte XOR the key's bytes in turn. Applying
     * it twice with the same key gives the input back.
     */
    public static byte[] applyKey(byte[] data, String key) {
        byte[] keyBytes = key.getBytes();
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return result;
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String md5Hex(String text) {
        return digestHex("MD5", text);
    }

    public static String sha1Hex(String text) {
        return digestHex("SHA-1", text);
    }

    /**
     * Lowercase hex of the UTF-8 text's digest; "" for null text.
     */
    private static String digestHex(String algorithm, String text) {
        if (text == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
