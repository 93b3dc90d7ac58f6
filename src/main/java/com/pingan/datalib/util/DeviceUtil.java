/*
 * Reports whether the device is rooted and reads its battery level. Root status is cached through
 * SPUtil as a string flag plus the time it was checked. isRootByDayCache reruns the RootShell
 * probe only when no flag is stored or the check is over a day old, and otherwise answers from the
 * flag.
 */
package com.pingan.datalib.util;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

import com.pingan.datalib.util.RootShell.RootShell;

/**
 * @description 设备相关工具类
 */
public class DeviceUtil {
    private static final String ISROOT = "1";
    private static final String NOT_ROOT = "0";
    private static final String ISROOT_NOT_GET = "-1";
    private static final String SP_KEY_ISROOT = "sp_key_isroot";
    private static final String SP_KEY_ISROOT_GETTIME = "sp_key_isroot_gettime";
    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in int before widening to long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    public static boolean isRootByDayCache(Context context) {
        long rootGetTime = SPUtil.getLong(context, SP_KEY_ISROOT_GETTIME, 0L);

        long now = System.currentTimeMillis();
        // With the default stored time of 0 the difference is huge, so the first call always
        // probes; if the clock moves back before the stored time, the difference is negative and
        // the cache stays in use.
        boolean isOldTime = (now - rootGetTime) > ONE_DAY;

        String isRootStr = SPUtil.getString(context, SP_KEY_ISROOT, ISROOT_NOT_GET);
        boolean isRootNotGet = ISROOT_NOT_GET.equals(isRootStr);
        if (isRootNotGet || isOldTime) {
            final boolean isRoot = isRoot();
            final String isRootStoreStr = isRoot ? ISROOT : NOT_ROOT;
            SPUtil.putString(context, SP_KEY_ISROOT, isRootStoreStr);
            SPUtil.putLong(context, SP_KEY_ISROOT_GETTIME, System.currentTimeMillis());
            return isRoot;
        }
        return ISROOT.equals(isRootStr);
    }

    /**
     * 设备是否root
     */
    public static boolean isRoot() {
        boolean isRoot = RootShell.isRootAvailable();
        return isRoot;
    }

    /**
     * 获取当前电量
     * 快,Android5后的新的规范
     */
    public static int getPhoneBattery(Context context) {
        // Stays 0 below Lollipop or when the service is missing, so callers cannot tell a real 0
        // reading from no reading.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager != null) {//高版本直接返回
                return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }
        }
        return result;
    }
}
