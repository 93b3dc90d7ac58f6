package com.pingan.datalib.util.RootShell;

import com.ixreza.agent.android.util.RootDetector;

/**
 * Root 检测：与 App 的 SecurityUtil 一样用 RootDetector 查找 su
 */
public class RootShell {
    public static boolean isRootAvailable() {
        return RootDetector.hasSuBinary();
    }
}
