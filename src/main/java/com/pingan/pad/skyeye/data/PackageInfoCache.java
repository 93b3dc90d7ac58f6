/*
 * Loads the app's own PackageInfo on first use and keeps it in one shared instance, so later
 * getters read the same object. A failed load, or a call without a context, leaves the cache
 * empty, so a later call that has a context tries again.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The app's PackageInfo, read once. Each getter gives its default when the package can't be read.
 */
public class PackageInfoCache {
    private static final PackageInfoCache instance = new PackageInfoCache();
    /**
     * Stays null until a load succeeds; only the synchronized get reads or sets it.
     */
    private PackageInfo info;

    public static PackageInfoCache getInstance() {
        return instance;
    }

    private synchronized PackageInfo get(Context context) {
        if (info == null && context != null) {
            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Throwable t) {
                Logger.logThrowable(t);
            }
        }
        return info;
    }

    public String getVersionName(Context context) {
        // After a successful load both get calls return the cached object; versionName can itself
        // be null, so this can still return null.
        return get(context) == null ? "" : get(context).versionName;
    }

    public int getVersionCode(Context context) {
        return get(context) == null ? 0 : get(context).versionCode;
    }

    public long getFirstInstallTime(Context context) {
        return get(context) == null ? 0 : get(context).firstInstallTime;
    }

    public long getLastUpdateTime(Context context) {
        return get(context) == null ? 0 : get(context).lastUpdateTime;
    }
}
