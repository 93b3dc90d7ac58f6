package com.obtarel.wzl.utils;

import com.ixreza.agent.android.util.RootDetector;

/**
 * The app's root check: the su binary search the agent already has (RootDetector covers the
 * paths of spartasdk's DeviceInfo.isRooted and more).
 */
public class SecurityUtil {
    private static final SecurityUtil instance = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return instance;
    }

    public boolean isRoot() {
        return RootDetector.hasSuBinary();
    }
}
