/*
 * Static helpers for the push code: sending a broadcast that can also reach stopped packages,
 * checking whether a package is installed, looking up resource ids in the caller's own package,
 * and a main-process check that first rejects a null context.
 */
package com.pingan.papush.push.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public class AppUtils {

    public static void sendBroadcastSafely(Context context, Intent intent){
        // The stopped-packages flag exists only from API 12 on, so older versions send the intent
        // without it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); // 让已停止的应用也能收到广播
        }

        try {
            // Sends through a context created for the intent's target package; if getPackage is
            // null or that package cannot be found, createPackageContext throws and the catch
            // sends from the caller's own context instead.
            Context pkgContext = context.createPackageContext(intent.getPackage(), Context.CONTEXT_IGNORE_SECURITY);
            pkgContext.sendBroadcast(intent);
        }catch (Throwable e){
            context.sendBroadcast(intent);
        }
    }

    public static boolean isPackageInstalled(Context ctx, String pkgName){
        if(TextUtils.isEmpty(pkgName)) return false;

        boolean installed = false;
        try {
            PackageManager manager = ctx.getPackageManager();
            // The returned info is never used; any failure, including an unknown package, makes
            // the method return false.
            manager.getPackageInfo(pkgName, 16384);
            installed = true;
        }catch (Throwable e){
            installed = false;
        }
        return installed;
    }

    /**
     * 获得图标资源的id，先找drawable，再找mipmap
     */
    public static int getIconResId(Context context, String filename){
        // 0 is the id getIdentifier gives when nothing matches, so callers see the same 0 for an
        // empty name or null context.
        if(TextUtils.isEmpty(filename) || context == null) return 0;
        int iconId = context.getResources().getIdentifier(filename, "drawable", context.getPackageName());
        if(iconId != 0){ // 如果drawable下不存在的话，就去mipmap下
            return iconId;
        }
        // For example, "ic_push" with no drawable resource gives the mipmap id, or 0 if that is
        // missing too.
        return context.getResources().getIdentifier(filename, "mipmap", context.getPackageName());
    }


    /**
     * 获取资源ID
     */
    public static int getResourceId(Context context, String type, String name){
        if(TextUtils.isEmpty(type) || TextUtils.isEmpty(name) || context == null) return 0;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * 是否是主进程
     */
    public static boolean isMainProcess(Context ctx){
        // The context is only checked for null and is not passed to the process check.
        if(ctx == null) return false;
        return com.pingan.papush.push.processes.ProcessUtils.isMainProcess();
    }
}
