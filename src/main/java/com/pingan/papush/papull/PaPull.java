package com.pingan.papush.papull;

import android.content.Context;
import android.content.Intent;

import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.service.PushService;
import com.pingan.papush.push.util.PushUtil;

/**
 * The pull module between apps with this SDK: it starts the push service of each other app that
 * receives push messages, with pull type "2".
 */
public class PaPull {

    private static final PaPull instance = new PaPull();

    public static PaPull getInstance() {
        return instance;
    }

    public void startPull(Context context) {
        for (String pkg : PushUtil.getMessageReceiverPackages(context)) {
            if (pkg.equals(context.getPackageName())) {
                continue;
            }
            try {
                context.startService(new Intent().setClassName(pkg, PushService.class.getName()).putExtra("PullType", "2"));
            } catch (Throwable e) {
                PushLog.error("PAPush.PaPull", "pull " + pkg + " err: " + e);
            }
        }
    }
}
