/*
 * Static checks of the device environment: brand, API level, whether the OS reports itself as
 * Harmony, and whether an su binary exists at any of a fixed list of paths. Harmony is detected
 * through reflection on com.huawei.system.BuildEx.getOsBrand. The platform version is read from
 * android.os.SystemProperties only after that check passes. Reflective and file errors are
 * swallowed and give false or an empty string.
 */
package com.ixreza.agent.android.util;

import android.os.Build;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Root检测等设备环境工具类
 */
public final class RootDetector {
    private static final String[] SU_PATHS = {
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/system/xbin/su",
            "/system/bin/su",
            "/system/bin/.ext/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/system/usr/we-need-root/su",
            "/sbin/su",
            "/su/bin/su"
    };


    public static boolean isSamsung() {
        String manufacturer = android.os.Build.BRAND;
        // startsWith is case-sensitive, so only a lowercase "samsung" prefix returns true.
        if (manufacturer.startsWith("samsung")) {
            return true;
        }
        return false;
    }


    public static boolean isAndroid12OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    //利用反射
    public static String getHarmonyPlatformVersion() {
        if (isHarmony()) {
            try {
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method getMethod = systemProperties.getDeclaredMethod("get", String.class);
                // The property value is returned as it is; any reflection failure gives an empty
                // string.
                return (String) getMethod.invoke(systemProperties, "hw_sc.build.platform.version");

            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public static boolean isHarmony() {
        boolean result = false;
        try {
            Class<?> runtimeClass = Class.forName("com.huawei.system.BuildEx");
            Method getOsBrand = runtimeClass.getMethod("getOsBrand");
            Object invoke = getOsBrand.invoke(runtimeClass);
            result = "harmony".equals(invoke);
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * 检测 /system/bin 等关键目录下是否存在 su 文件
     */
    public static boolean hasSuBinary() {
        try {
            // 使用增强的 for 循环遍历数组
            for (String path : SU_PATHS) {
                // Returns at the first path that exists, and false if none does or if a file check
                // throws.
                if (new File(path).exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
