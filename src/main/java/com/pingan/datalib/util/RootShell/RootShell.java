package com.pingan.datalib.util.RootShell;

import java.io.File;

/**
 * Root 检测：Android 的可执行路径里能找到 su 即视为可以获取 root
 */
public class RootShell {
    private static final String[] SU_PATHS = {"/sbin", "/system/bin", "/system/xbin", "/system/sbin",
            "/vendor/bin", "/su/bin", "/data/local/xbin", "/data/local/bin"};

    public static boolean isRootAvailable() {
        for (String dir : SU_PATHS) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
