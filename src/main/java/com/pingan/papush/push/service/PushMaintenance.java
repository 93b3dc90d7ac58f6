/*
 * Keeps two static registries that map push listeners to an int priority, each add, remove and
 * clear taking the class lock. It also turns system broadcasts into SDK work: network and unlock
 * events restart the push service through ServiceUtil. A package removal leaves the package name
 * and an uninstall-report Runnable in public fields for other code to run or cancel.
 */
package com.pingan.papush.push.service;

import android.content.Context;
import android.content.Intent;

import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.api.HttpApi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's push listeners (with their priority) and the work PushBaseReceiver hands on.
 */
public class PushMaintenance {

    /**
     * Set for a removed package: reports the uninstall 5 s later unless a PACKAGE_REPLACED for
     * pushPackageName cancels it.
     */
    public static Runnable pendingRunnable;
    public static String pushPackageName;

    /**
     * Insertion-ordered; adding a listener that is already present only replaces its priority and
     * keeps its first position.
     */
    private static final Map<PushReceiverListener, Integer> receiverListeners = new LinkedHashMap<PushReceiverListener, Integer>();
    private static final Map<PushNotificationListener, Integer> notificationListeners = new LinkedHashMap<PushNotificationListener, Integer>();

    public static synchronized void addReceiverListener(PushReceiverListener listener, int priority) {
        receiverListeners.put(listener, priority);
    }

    public static void addReceiverListener(PushReceiverListener listener) {
        addReceiverListener(listener, 0);
    }

    public static synchronized void removeReceiverListener(PushReceiverListener listener) {
        receiverListeners.remove(listener);
    }

    public static synchronized void clearReceiverListeners() {
        receiverListeners.clear();
    }

    public static synchronized void addNotificationListener(PushNotificationListener listener, int priority) {
        notificationListeners.put(listener, priority);
    }

    public static void addNotificationListener(PushNotificationListener listener) {
        addNotificationListener(listener, 0);
    }

    public static synchronized void removeNotificationListener(PushNotificationListener listener) {
        notificationListeners.remove(listener);
    }

    public static synchronized void clearNotificationListeners() {
        notificationListeners.clear();
    }

    /**
     * A network change or an unlock: the push service is started again, in case it was stopped.
     */
    public static void onSystemEvent(Context context) {
        ServiceUtil.startService(context, null);
    }

    public static void onPackageRemoved(final Context context, Intent intent) {
        // The data string has the form "package:<name>", so dropping the 8 characters of
        // "package:" leaves the name: "package:com.example.app" gives "com.example.app".
        final String packageName = intent.getDataString().substring(8);
        PushLog.debug("PAPush.PushMaintenance", "package removed: " + packageName);
        pushPackageName = packageName;
        // Each removal overwrites both fields, so only the most recently removed package keeps a
        // pending report.
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                HttpApi.reportUninstall(context, packageName);
            }
        };
    }
}
