/*
 * Handles push broadcasts and sends the message either into a fresh app launch or to JavaScript.
 * For the click action it checks whether the app has a task or a running service. If neither, the
 * message goes in the launch intent's extras; otherwise the app is brought forward when needed and
 * the message goes through NativeUtils.sendPush. Any other action passes the message straight to
 * sendPush.
 */
package com.obtarel.wzl;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class PAPushMessageReceiver extends BroadcastReceiver {
    private static ReactApplicationContext reactContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.mpushservice.action.media.CLICK")) {
            String message = intent.getStringExtra("message_string");
            // pid holds the app's uid, or -1 when the package is not installed, in which case the
            // click is ignored.
            int pid = getPackageUid(context,"com.obtarel.wzl");
            if(pid > 0) {
                boolean isAPPProcess = isAppRunning(context, "com.obtarel.wzl");
                boolean isServerProcess = isProcessRunning(context, pid);
                // 全部杀死
                if (!isAPPProcess&&!isServerProcess) {
                    // 启动app
                    Intent intentApp = new Intent();
                    PackageManager pm = context.getPackageManager();
                    try {
                        // The message travels as bundle extra pushMsg under key msg, because
                        // sendPush sends nothing until a NativeUtils instance has stored its
                        // context.
                        intentApp = pm.getLaunchIntentForPackage("com.obtarel.wzl");
                        Bundle bundle = new Bundle();
                        bundle.putString("msg", message);
                        intentApp.putExtra("pushMsg", bundle);
                    } catch (Exception e) {

                    }
                    context.startActivity(intentApp);
                } else {
                    // 重启应用到前台
                    if (isApplicationBroughtToBackground(context)) {
                        // Reached only when another package's activity is on top; NEW_TASK is
                        // needed to start an activity from a receiver's context, and sendPush
                        // below runs either way.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.obtarel.wzl");
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(launchIntent);
                    }
                    NativeUtils.sendPush(message);
                }
            }
        } else {
            NativeUtils.sendPush(intent.getStringExtra("message_string"));
        }
    }

    /**
     * 判断Android应用是否存活
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 100 tasks and matches each task's base activity package; an empty list means
        // not running.
        List<ActivityManager.RunningTaskInfo> list = mActivityManager.getRunningTasks(100);
        if (list.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.baseActivity.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断Android应用是否处于后台
     * @param context
     * @return
     */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the most recent task: true when its top activity belongs to another
        // package, false when it is ours or the list is empty.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取应用的UID
     * @param context
     * @param packageName
     * @return
     */
    public static int getPackageUid(Context context, String packageName) {
        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                return applicationInfo.uid;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * 判断应用进程是否存活
     * @param context
     * @param param
     * @return
     */
    public static boolean isProcessRunning(Context context,int param) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by uid against up to 200 running services, so any service running under the
        // app's uid counts as alive.
        List<ActivityManager.RunningServiceInfo> inf = am.getRunningServices(200);
        if( inf.size() > 0) {
            for(ActivityManager.RunningServiceInfo info : inf) {
                if(param == info.uid) {
                    return true;
                }
            }
        }
        return false;
    }
}
