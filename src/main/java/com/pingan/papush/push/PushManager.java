/*
 * Exposes a static facade for the push SDK. initPAPush, initPush or startPushService store the
 * application context in the shared ctx field, and startPushService also starts the push service,
 * registration and a worker thread that drains queued work. Calls that need the backend (alias,
 * tags, styles, ignore flags, screen upload) go through innerRun. innerRun runs them at once when
 * PushInitializer reports enabled; otherwise it parks them in taskQ under lockObj until the worker
 * drains the queue. Heartbeat toggles made before any context exists wait in delayedTasks and are
 * replayed at the end of startPushService.
 */
package com.pingan.papush.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.app.PushAppHelper;
import com.pingan.papush.push.api.HttpApi;
import com.pingan.papush.push.api.PushInitializer;
import com.pingan.papush.push.api.TaskRunner;
import com.pingan.papush.push.net.CustomerPushSetCallback;
import com.pingan.papush.push.service.PushBaseNotificationBuilder;
import com.pingan.papush.push.service.PushDataReceiver;
import com.pingan.papush.push.service.PushNotificationListener;
import com.pingan.papush.push.service.PushReceiverListener;
import com.pingan.papush.push.service.PushVerifier;
import com.pingan.papush.push.util.IntentHookUtils;
import com.pingan.papush.push.util.MapServiceConfig;
import com.pingan.papush.push.util.PushUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

/**
 * 推送控制类
 */
public class PushManager {
    private static String TAG = "PAPush.PushManager";
    /**
     * Application context read by most methods below. It is set by initPAPush, initPush and
     * startPushService and stays null until one of them runs, so calls made earlier pass null
     * onward.
     */
    private static Context ctx;
    /**
     * Monitor guarding taskQ; both the enqueue in innerRun and the drain in the worker lock it.
     */
    private static final String lockObj = "lockObj";
    /**
     * FIFO of deferred tasks; LinkedList.poll returns null when empty, which ends the worker's
     * drain loop.
     */
    private static final Queue<Runnable> taskQ = new LinkedList<Runnable>();
    /**
     * Tasks waiting for a context, filled by setHeartbeatEnabled and emptied by
     * executeDelayedTasks.
     */
    private static final List<Runnable> delayedTasks = new ArrayList<Runnable>();
    /**
     * Worker poll period: 1000 * 60 = 60000 ms, so PushInitializer.isEnabled is rechecked once a
     * minute.
     */
    private static final int INTERVAL_MILLI_SECOND = 1000 * 60;
    /**
     * Becomes true only after startPushService passes its availability and config checks;
     * setPullOptions forwards the current value to PushUtil.
     */
    private static boolean isStartPush = false;

    /**
     * Requires a non-null Application. Its application context is stored before PushUtil.init runs
     * and before the base receiver is registered against ctx.
     */
    public static void initPAPush(Application context) {
        if (context == null) {
            throw new IllegalArgumentException("[mpush] initPAPush error, context is required");
        }
        PushLog.debug(TAG, "PushManager initPAPush...");
        // Keeping the application context rather than the caller's avoids holding a shorter-lived
        // context in a static field.
        ctx = context.getApplicationContext();
        PushUtil.init(context);
        PushAppHelper.initBaseReceiver(ctx);
    }

    /**
     * Lighter entry point: it stores the context and calls PushAppHelper.start, without the
     * availability, config, listener, worker or registration steps of startPushService.
     */
    public static void initPush(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("[mpush] initPush error, context is required");
        }
        ctx = context.getApplicationContext();
        PushAppHelper.start(ctx);
    }

    /**
     * 延迟启动PUSH SDK
     *
     * @param ctx
     * @param listener
     */
    public static void startPushServiceDelay(final Context ctx, final PushReceiverListener listener, long delayTime) {
        // A positive delay schedules the start through TaskRunner; a zero or negative delay starts
        // at once on the calling thread.
        if (delayTime > 0) {
            TaskRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 定时结束后切回主线程启动
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            startPushService(ctx, listener);
                        }
                    });
                }
            }, delayTime);
        } else {
            startPushService(ctx, listener);
        }
    }

    /**
     * 开启推送服务,并注册
     *
     * @param ctx
     */
    public static void startPushService(Context ctx, PushReceiverListener listener) {
        startPushService(ctx, listener, true);
    }

    /**
     * Order matters here. A config error is reported and aborts before isStartPush is set, and the
     * listener is registered only after ctx is assigned, because setReceiverListener returns early
     * while ctx is null. executeDelayedTasks runs last so that replayed heartbeat broadcasts see a
     * non-null ctx.
     */
    public static void startPushService(Context context, PushReceiverListener listener, boolean register) {
        // getPushId runs before the null check, but it catches every Throwable and returns null,
        // so this log line cannot throw.
        PushLog.debug(TAG, getSDKVersion() + " PushManager startPushService..." + getPushId(context));
        if (context == null) {
            throw new IllegalArgumentException("[mpush] start service error, context is required");
        }
        // An unavailable environment returns silently, leaving ctx and isStartPush unchanged.
        if (!PushUtil.isAvailable(context)) {
            return;
        }
        ctx = context.getApplicationContext();
        String configError = PushUtil.checkConfigError(ctx);
        // A non-null string means the setup check failed; it is reported and the start stops here.
        if (configError != null) {
            PushUtil.reportConfigError(ctx, "PUSH SDK配置出错", configError);
            return;
        }

        isStartPush = true;
        if (listener != null) {
            // Registered for this process only, since thisProcessOnly is passed as true.
            setReceiverListener(listener, true);
        }
        PushAppHelper.startService(ctx);
        // Each successful start spawns a new worker thread; a worker that finds the queue already
        // empty exits after its single pass.
        startWorker();
        if (register) {
            // The two-argument overload passes true, so registration runs unless a caller asks
            // otherwise.
            PushUtil.startRegistration(context);
        }
        executeDelayedTasks();
    }

    /**
     * debug
     *
     * @param isDebug
     */
    public static void setDebugMode(boolean isDebug) {
        // Reads ctx directly, so calling it before initialization hands PushAppHelper a null
        // context.
        PushAppHelper.setDebugMode(ctx, isDebug);
    }

    public static void setNoDisturbTime(int startHour, int startM, int endHour, int endMin) {
        PushAppHelper.setNoDisturbTime(ctx, startHour, startM, endHour, endMin);
    }

    public static HashMap<String, Integer> getNoDisturbTime() {
        return PushUtil.getNoDisturbTime();
    }

    public static void setNoDisturbStatus(boolean toStartNoDisturbMode) {
        PushUtil.saveNoDisturbStatus(ctx, toStartNoDisturbMode);
    }

    public static boolean getNoDisturbStatus() {
        return PushUtil.loadNoDisturbStatus();
    }

    /**
     * Returns quietly when ctx is unset or the SDK is unavailable, and any Throwable is swallowed
     * without logging. thisProcessOnly true is passed on as -1, false as 0.
     */
    public static void setReceiverListener(PushReceiverListener listener, boolean thisProcessOnly) {
        try {
            if (ctx == null || !PushUtil.isAvailable(ctx)) {
                return;
            }
            PushAppHelper.setPushReceiverListener(listener, thisProcessOnly ? -1 : 0);
            PushLog.debug(TAG, "setReceiverListener success");
        } catch (Throwable e) {
        }
    }

    /**
     * Unlike the setters, removal and clearing skip the ctx and availability checks, and they log
     * Exceptions instead of swallowing them.
     */
    public static void removeReceiverListener(PushReceiverListener listener) {
        try {
            PushAppHelper.removePushReceiverListener(listener);
            PushLog.debug(TAG, "removeReceiverListener success");
        } catch (Exception e) {
            PushLog.error(TAG, "removeReceiverListener Error: " + e.getMessage());
        }
    }

    public static void clearReceiverListener() {
        try {
            PushAppHelper.clearPushReceiverListeners();
            PushLog.debug(TAG, "clearReceiverListener success");
        } catch (Exception e) {
            PushLog.error(TAG, "clearReceiverListener Error: " + e.getMessage());
        }
    }

    /**
     * Same guards and the same -1/0 mapping as setReceiverListener.
     */
    public static void setNotificationListener(PushNotificationListener listener, boolean thisProcessOnly) {
        try {
            if (ctx == null || !PushUtil.isAvailable(ctx)) {
                return;
            }
            PushAppHelper.setPushNotificationListener(listener, thisProcessOnly ? -1 : 0);
            PushLog.debug(TAG, "setNotificationListener success");
        } catch (Throwable e) {
        }
    }

    public static void removeNotificationListener(PushNotificationListener listener) {
        try {
            PushAppHelper.removePushNotificationListener(listener);
            PushLog.debug(TAG, "removeNotificationListener success");
        } catch (Exception e) {
            PushLog.error(TAG, "removeNotificationListener Error: " + e.getMessage());
        }
    }

    public static void clearNotificationListener() {
        try {
            PushAppHelper.clearPushNotificationListeners();
            PushLog.debug(TAG, "clearNotificationListener success");
        } catch (Exception e) {
            PushLog.error(TAG, "clearNotificationListener Error: " + e.getMessage());
        }
    }

    /**
     * Deferred through innerRun; the map reference is captured and read only when the task runs,
     * so later changes the caller makes to it can be seen by the upload.
     */
    public static void setCustomViews(final Map<String, Class> views) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                HttpApi.uploadScreens(ctx, views);
            }
        });
    }

    /**
     * Any Throwable from PushUtil becomes a logged error and a null result.
     */
    public static String getPushId(Context context) {
        try {
            return PushUtil.getPushId(context);
        } catch (Throwable e) {
            PushLog.error(TAG, "get push id err " + e.toString());
            return null;
        }
    }

    /**
     * 为当前用户绑定别名
     */
    @Deprecated
    public static void setAlias(final String alias) {
        // Both setAlias overloads read ctx when the task runs, not when it is queued, so a context
        // set later is the one used.
        innerRun(new Runnable() {
            @Override
            public void run() {
                HttpApi.setAlias(ctx, alias);
            }
        });
    }

    /**
     * 为当前用户绑定别名
     */
    public static void setAlias(final String alias, final CustomerPushSetCallback callback) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                HttpApi.setAlias(ctx, alias, callback);
            }
        });
    }

    /**
     * 为本应用设置的该推送用户的标签
     *
     * @param tags
     */
    @Deprecated
    public static void setTag(final String... tags) {
        // The deprecated setters that add tags go through PushAppHelper.setTags, while removeTag
        // and tag call HttpApi.setTags with an append flag.
        innerRun(new Runnable() {
            @Override
            public void run() {
                PushAppHelper.setTags(ctx, tags);
            }
        });
    }

    /**
     * 为本应用设置的该推送用户的标签
     *
     * @param callback
     * @param tags
     */
    public static void setTag(final CustomerPushSetCallback callback, final String... tags) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                PushAppHelper.setTags(ctx, callback, tags);
            }
        });
    }

    /**
     * 为本应用删除该推送用户的指定标签
     *
     * @param tags
     */
    @Deprecated
    public static void removeTag(final String... tags) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                // false is the isAppend value, matching a call to tag(false, tags).
                HttpApi.setTags(ctx, false, tags);
            }
        });
    }


    /**
     * 为本应用删除该推送用户的指定标签
     *
     * @param callback
     * @param tags
     */
    public static void removeTag(final CustomerPushSetCallback callback, final String... tags) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                HttpApi.setTags(ctx, false, callback, tags);
            }
        });
    }

    public static void clearTag(final CustomerPushSetCallback callback) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                HttpApi.clearTags(ctx, callback);
            }
        });
    }

    /**
     * 为本应用添加一组不接收推送消息样式类型标签，n则不接收样式为n的通知
     *
     * @param callback
     * @param styles   Styles
     */
    public static void addNoPushMsgStyle(final CustomerPushSetCallback callback, final String... styles) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                PushAppHelper.deleteTags(ctx, callback, styles);
            }
        });
    }

    /**
     * 移除不接收推送消息的样式
     *
     * @param callback
     * @param styles   remove as notPush styles
     */
    public static void removeNoPushMsgStyle(CustomerPushSetCallback callback, final String... styles) {
        // Runs immediately rather than via innerRun, so it is never queued while PushInitializer
        // is not enabled.
        PushAppHelper.deleteTagsWithCallback(ctx, callback, styles);
    }

    /**
     * 消息验证
     *
     * @param jsonString
     */
    public static boolean checkValid(Context ctx, String jsonString) {
        // Uses its own context parameter, which shadows the static ctx.
        return PushVerifier.verifyMessage(ctx, jsonString);
    }

    public static void requestPermissions(Activity activity) {
    }


    /**
     * When PushInitializer is enabled, the task runs synchronously on the caller's thread and any
     * Throwable is logged. Otherwise it is queued and later runs on the worker thread, so a task's
     * callback may arrive on either thread.
     */
    private static void innerRun(Runnable task) {
        if (PushInitializer.isEnabled()) {
            try {
                task.run();
            } catch (Throwable t) {
                PushLog.error(TAG, t.toString());
            }
        } else {//add task to pool
            // Locking pairs with the worker's drain, so an add cannot interleave with polling.
            synchronized (lockObj) {
                taskQ.add(task);
            }
        }
    }

    /**
     * The worker sleeps a minute at a time until PushInitializer is enabled, then drains taskQ
     * under lockObj and exits. An interrupt during sleep also ends the worker, leaving the queue
     * as it was.
     */
    private static void startWorker() {
        Runnable worker = new Runnable() {

            @Override
            public void run() {
                while (true) {
                    if (!PushInitializer.isEnabled()) {
                        try {
                            Thread.sleep(INTERVAL_MILLI_SECOND);
                        } catch (InterruptedException e) {
                            PushLog.error(TAG, e.toString());
                            break;
                        }
                    } else { //init is ok
                        synchronized (lockObj) {
                            // The whole drain holds lockObj, so innerRun callers that are queuing
                            // block until every queued task has run.
                            Runnable task = taskQ.poll();
                            while (task != null) {
                                try {
                                    task.run();
                                } catch (Throwable e) {
                                    PushLog.error(TAG, e.toString());
                                }
                                task = taskQ.poll();
                            }
                        }
                        // The worker exits after a single drain instead of looping again.
                        break;
                    }

                }

            }
        };
        Thread thread = new Thread(worker);
        thread.setDaemon(true); // don't prevent application quit
        thread.start();
    }

    /**
     * Same as startPushService(ctx, null): no listener, with registration on.
     */
    @Deprecated
    public static void startPushService(Context ctx) {
        PushManager.startPushService(ctx, null);
    }

    @Deprecated
    public static void ensureTag(final String... tags) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                PushAppHelper.setTags(ctx, tags);
            }
        });
    }

    @Deprecated
    public static void tag(final boolean isAppend, final String... tags) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                HttpApi.setTags(ctx, isAppend, tags);
            }
        });
    }

    @Deprecated
    public static void setIgnorePush(final boolean isIgnore) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                PushAppHelper.setPushEnabled(ctx, isIgnore);
            }
        });
    }

    public static void setIgnorePush(final boolean isIgnore, final CustomerPushSetCallback callback) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                PushAppHelper.setPushEnabled(ctx, isIgnore, callback);
            }
        });
    }

    public static boolean isADRTypeMsg(JSONObject js) {
        return PushUtil.isAdrTypeMsg(js);
    }

    public static boolean isADRTypeMsg(Map<String, String> map) {
        return PushUtil.isAdrTypeMsg(map);
    }

    /**
     * 设置小米推送配置
     */
    public static void setXMPushSetting(String key, String value) {
        // Each vendor setting only forwards its key/value pair to PushUtil; none of them read ctx.
        PushUtil.setXmPushSetting(key, value);
    }

    /**
     * 设置OPPO推送配置
     */
    public static void setOPPushSetting(String key, String value) {
        PushUtil.setOppoPushSetting(key, value);
    }

    /**
     * 设置魅族推送配置
     */
    public static void setMZPushSetting(String key, String value) {
        PushUtil.setMzPushSetting(key, value);
    }

    /**
     * 设置通知渠道
     */
    public static void setONotificationChannel(String channelName, String channelDesc) {
        PushUtil.setOnotificationChannel(channelName, channelDesc);
    }

    /**
     * 获取A3id
     *
     * @param context
     */
    public static String getA3id(Context context) {
        // As with getPushId, a failure is logged and yields null.
        try {
            return PushUtil.getA3id(context);
        } catch (Throwable e) {
            PushLog.error(TAG, "get getA3id err " + e.toString());
            return null;
        }
    }

    public static void uploadUid(String domain, String uid, CustomerPushSetCallback callback) {
        // Runs at once with whatever ctx holds, without queuing through innerRun.
        PushAppHelper.setUserProperty(ctx, domain, uid, callback);
    }

    public static boolean setBadgeCount(Context context, int count) {
        return PushUtil.setBadgeCount(context, count);
    }

    public static void setIgnoreAllPush(boolean ignore) {
        PushUtil.setIgnoreAllPush(ignore);
    }

    public static boolean getIgnoreAllPush() {
        return PushUtil.getIgnoreAllPush();
    }

    public static void setIgnoreBadge(boolean ignore) {
        PushUtil.setIgnoreBadge(ignore);
    }

    public static void clearNotification(Context context) {
        PushUtil.clearNotification(context);
    }

    /**
     * The NoCache variants call separate HttpApi entry points but queue through innerRun like the
     * others.
     */
    public static void setTagNoCache(final boolean isAppend, final CustomerPushSetCallback callback, final String... tags) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                HttpApi.setTags2(ctx, isAppend, callback, tags);
            }
        });
    }

    public static void setAliasNoCache(final String alias, final CustomerPushSetCallback callback) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                HttpApi.setAliasNow(ctx, alias, callback);
            }
        });
    }

    public static void setNoPushMsgStyleNoCache(final boolean isAppend, final CustomerPushSetCallback callback, final String... styles) {
        innerRun(new Runnable() {
            @Override
            public void run() {
                HttpApi.setNoPushStyles(ctx, isAppend, callback, styles);
            }
        });
    }

    public static void unRegisterBaseReceiver(Context context) {
        PushAppHelper.unregisterBaseReceiver(context);
    }

    public static void setLimitNofityCount(int count, long duration) {
        // Forwards the same arguments to setLimitNotifyCount.
        PushManager.setLimitNotifyCount(count, duration);
    }

    public static void setLimitNotifyCount(int count, long duration) {
        PushUtil.setLimitNotifyCount(count, duration);
    }

    public static void setEnableLocation(boolean ignore) {
        PushUtil.setEnableLocation(ignore);
    }

    public static void addMapService(String id, String psname) {
        MapServiceConfig.addService(id, psname);
    }

    public static void setCertificateVerifyEnabled(boolean enableVerify) {
        PushUtil.setCertificateVerifyEnabled(enableVerify);
    }

    /**
     * 长连服务的心跳打点开关
     *
     * @param enable
     */
    public static void setHeartbeatEnabled(final boolean enable) {
        // The flag is stored in PushUtil first, so it is kept even when the broadcast has to wait.
        PushUtil.setHeartbeatEnabled(enable);

        // Without a context no broadcast can be sent, so the send is queued for startPushService
        // to replay. Each such call adds another entry, and all entries replay in insertion order,
        // so the last call's value is the one broadcast last.
        if (ctx == null) {
            PushLog.error(TAG, "setHeartbeatEnabled ctx null");
            delayedTasks.add(new Runnable() {
                @Override
                public void run() {
                    sendHeartbeatBroadcast(enable);
                }
            });
            return;
        }
        sendHeartbeatBroadcast(enable);
    }

    private static void sendHeartbeatBroadcast(boolean enable) {
        if (ctx == null) {
            PushLog.error(TAG, "sendHeartbeatBroadcast ctx null");
            return;
        }
        // Package and PushDataReceiver class make the intent explicit, so only this app's receiver
        // gets it; the flag travels as the isHeartbeatEnabled extra.
        Intent intent = new Intent("android.papush.action.intent.DATA");
        intent.setPackage(ctx.getPackageName());
        intent.setClass(ctx, PushDataReceiver.class);
        intent.putExtra("isHeartbeatEnabled", enable);
        ctx.sendBroadcast(intent);
    }

    /**
     * Runs on the thread calling startPushService, then clears the list so a second start does not
     * resend.
     */
    private static void executeDelayedTasks() {
        if (delayedTasks.size() != 0) {
            for (Runnable task : delayedTasks) {
                task.run();
            }
        }
        delayedTasks.clear();
    }

    public static void setUrlNotFoundListener(UrlNotFoundListener urlNotFoundListener) {
    }

    public static void setNotificationBuilder(PushBaseNotificationBuilder notificationBuilder) {
    }

    /**
     * 是否处理点击事件默认处理
     */
    public static void allowPushClickEvent() {
        IntentHookUtils.getInstance().init();
    }

    private static Intent parseMsgFromIntent(Intent intent) {
        // A null intent yields an empty Intent rather than null, so the caller always gets an
        // object to read.
        if (intent == null) {
            return new Intent();
        }
        Intent temp = PushUtil.parseMessage(intent);
        return temp;
    }

    /**
     * 是否启用新的设备存储
     */
    public static void setEnableNewDevStorage(boolean enable) {
        PushUtil.setEnableNewDevStorage(enable);
    }

    /**
     * 设置是否开启获取地理位置信息
     *
     * @param isEnableLocation true为开启，false为关闭。
     */
    public static void setPullOptions(Context context, boolean isEnableLocation) {
        // A null context is ignored. Otherwise the application context and the current isStartPush
        // value go to PushUtil, so the outcome depends on whether startPushService has already
        // succeeded.
        if (null == context) {
            return;
        }
        Context newContext = context.getApplicationContext();
        PushUtil.setPullOptions(newContext, isEnableLocation, isStartPush);
    }

    /**
     * 获取SDK版本号
     * @return 版本号
     */
    public static String getSDKVersion() {
        // Constant that is also prefixed to the startPushService log line.
        return "2.3.8";
    }
}
