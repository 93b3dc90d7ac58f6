/*
 * Starts PushService with an intent that carries the pull type, device id, heartbeat flag and
 * storage flag. An optional command goes under "service-cmd", the key that initPushSdk reads.
 */
package com.pingan.papush.push.service;

import android.content.Context;
import android.content.Intent;

import com.pingan.papush.base.EmptyChecker;
import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.util.PushUtil;

public class ServiceUtil {

    private static String TAG = "PAPush.ServiceUtil";

    public static void startService(Context ctx, String cmd) {
        PushLog.debug(TAG, "ServiceUtil.start() is executed... ");
        try {
            Intent intent = new Intent(ctx, PushService.class);
            intent.putExtra("PullType", PushUtil.getPullType());
            intent.putExtra("deviceID",PushUtil.getDeviceId(ctx));
            intent.putExtra("HeartbeatEnable",PushUtil.isHeartbeatEnabled());
            intent.putExtra("NewDevStorage",PushUtil.isNewDevStorage());
            // A null or empty command leaves the extra off, so initPushSdk only makes the lock
            // attempt and schedules no heartbeat.
            if (!EmptyChecker.isEmpty(cmd))
                intent.putExtra("service-cmd", cmd);
            // Any Throwable from building or starting the intent is only logged, so callers never
            // see the failure.
            ctx.startService(intent);
        } catch (Throwable e) {
            PushLog.error(TAG, "start service err:" + e.toString());
        }
    }
}
