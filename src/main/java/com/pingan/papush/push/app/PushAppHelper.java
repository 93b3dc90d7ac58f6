/*
 * Gives the host app static entry points to the push module. startService schedules initialization
 * on TaskRunner and, if push is enabled, starts the service, uploads statistics and may start pull
 * channels. On the calling thread it registers one receiver for connectivity, unlock and package
 * events and, for Activity or Application contexts, one lifecycle callback that reports each
 * resume. Listener calls go to PushMaintenance, and tag, ignore and user-property calls go to
 * HttpApi. No-disturb times are stored in preferences and broadcast inside the app, and device
 * identifiers are uploaded through HttpApi.
 */
package com.pingan.papush.push.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.pingan.papush.base.PushLog;
import com.pingan.papush.gtpull.GTPull;
import com.pingan.papush.papull.PaPull;
import com.pingan.papush.push.api.HttpApi;
import com.pingan.papush.push.api.PushInitializer;
import com.pingan.papush.push.api.TaskRunner;
import com.pingan.papush.push.device.OAIDUtils;
import com.pingan.papush.push.entity.NoDisturbEntity;
import com.pingan.papush.push.net.CustomerPushSetCallback;
import com.pingan.papush.push.service.PushBaseReceiver;
import com.pingan.papush.push.service.PushMaintenance;
import com.pingan.papush.push.service.PushNotificationListener;
import com.pingan.papush.push.service.PushReceiverListener;
import com.pingan.papush.push.service.ServiceUtil;
import com.pingan.papush.push.util.ClassUtil;
import com.pingan.papush.push.util.PrefUtils;
import com.pingan.papush.push.util.PushUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public class PushAppHelper {

    /**
     * Created lazily by initBaseReceiver and reused by both register and unregister; it stays null
     * if construction threw.
     */
    private static PushBaseReceiver baseReceiver;

    /**
     * Assigned only after a successful registration; while non-null, later registerActLifecycle
     * calls return without registering again.
     */
    private static Application.ActivityLifecycleCallbacks actLifecycleCallbacks;

    /**
     * The work runs on TaskRunner, so start returns before initialization finishes. Init always
     * runs, and the remaining steps run only when push turns out to be enabled.
     */
    public static void start(final Context context) {

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // Init runs first, so PrefUtils.init and initConfig have already run when the
                // enabled check and the startup-mode read below happen.
                PushInitializer.init(context);
                if (!PushUtil.isPushEnabled(context)) {
                    return;
                }

                PushLog.debug("PAPush.PushAppHelper", "PushAppHelper.start() is executed... ");

                ServiceUtil.startService(context, "service-start");

                HttpApi.uploadStatis(context, true);

                // Pull channels start only when the startup mode equals "0"; getStartupMode must
                // not return null, or equals throws inside the task.
                if (PushUtil.getStartupMode().equals("0"))
                    startPulls(context);
            }
        });

    }

    /**
     * Throws on a null context, then schedules start and registers the receiver and lifecycle
     * callbacks on the calling thread, so these registrations can finish before the background
     * init does.
     */
    public static void startService(Context context) {
        if (context == null) {
            throw new RuntimeException("[mpush] start service error, context is required");
        }
        start(context);

        registerBaseReceiver(context);

        registerActLifecycle(context);
    }

    /**
     * Resolves the Application from an Activity or Application context; any other context type,
     * such as a Service, leads to no registration.
     */
    private static void registerActLifecycle(final Context context) {
        if (context == null) {
            return;
        }
        Application app = null;
        if (context instanceof Activity) {
            PushLog.debug("PAPush.PushAppHelper", "register lifecycle in Act...");
            app = ((Activity) context).getApplication();
        } else if (context instanceof Application) {
            PushLog.debug("PAPush.PushAppHelper", "register lifecycle in app...");
            app = (Application) context;
        }

        if (app == null) {
            PushLog.debug("PAPush.PushAppHelper", "register lifecycle  app is null...");
            return;
        }
        // A second call with a different context is ignored, so the callbacks stay tied to the
        // first Application.
        if (actLifecycleCallbacks != null) {
            return;
        }
        final Application application = app;
        try {
            Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    PushLog.debug("PAPush.PushAppHelper", "onActivityResumed:" + (activity != null ? activity.getLocalClassName() : "null"));

                    // Each resume schedules one report using the Application and its package name,
                    // not the resumed activity.
                    TaskRunner.execute(new Runnable() {
                        @Override
                        public void run() {
                            PushUtil.reportResumedActivity(application, application.getPackageName());
                        }
                    });

                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    PushLog.debug("PAPush.PushAppHelper", "onActivityStopped:" + (activity != null ? activity.getLocalClassName() : "null"));
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };
            app.registerActivityLifecycleCallbacks(callbacks);
            // Set only after registerActivityLifecycleCallbacks returns, so a failure leaves the
            // field null and a later call retries.
            actLifecycleCallbacks = callbacks;
        } catch (Exception e) {
            PushLog.debug("PAPush.PushAppHelper", "registerActLifecycle error:" + e.getMessage());
        }
    }

    /**
     * The context is not used; only the log switch changes.
     */
    public static void setDebugMode(Context context, boolean isDebug) {
        PushLog.setEnabled(isDebug);
    }

    /**
     * Null is rejected here with IllegalArgumentException, while the overload without a priority
     * passes its argument to PushMaintenance unchecked.
     */
    public static void setPushReceiverListener(PushReceiverListener pushReceiverListener, int priority) {
        if (pushReceiverListener == null) {
            throw new IllegalArgumentException("pushReceiverListener can't be null");
        }
        PushMaintenance.addReceiverListener(pushReceiverListener, priority);
    }

    public static void setPushReceiverListener(PushReceiverListener pushReceiverListener) {
        PushMaintenance.addReceiverListener(pushReceiverListener);
    }

    public static void removePushReceiverListener(PushReceiverListener pushReceiverListener) {
        PushMaintenance.removeReceiverListener(pushReceiverListener);
    }

    public static void clearPushReceiverListeners() {
        PushMaintenance.clearReceiverListeners();
    }

    /**
     * Same null rule as the receiver overload; the overload without a priority does no check.
     */
    public static void setPushNotificationListener(PushNotificationListener pushNotificationListener, int priority) {
        if (pushNotificationListener == null) {
            throw new IllegalArgumentException("PushNotificationListener can't be null");
        }
        PushMaintenance.addNotificationListener(pushNotificationListener, priority);
    }

    public static void setPushNotificationListener(PushNotificationListener pushNotificationListener) {
        PushMaintenance.addNotificationListener(pushNotificationListener);
    }

    public static void removePushNotificationListener(PushNotificationListener pushNotificationListener) {
        PushMaintenance.removeNotificationListener(pushNotificationListener);
    }

    public static void clearPushNotificationListeners() {
        PushMaintenance.clearNotificationListeners();
    }

    /**
     * 打开免打扰/重新开启推送
     *
     * @param context 上下文
     * @param ignore  true忽略接收消息，false重新开始接收
     */

    public static void setPushEnabled(Context context, boolean ignore) {
        // The flag is passed unchanged, so true here stops delivery even though the method is
        // named setPushEnabled.
        HttpApi.setIgnore(context, ignore);
    }

    public static void setPushEnabled(Context context, boolean ignore, CustomerPushSetCallback callback) {
        HttpApi.setIgnore(context, ignore, callback);
    }

    // 添加标签
    public static void setTags(Context context, String... tags) {
        // Tags are passed as given; a call with no tags passes an empty array.
        HttpApi.addTags(context, tags);
    }

    // 添加标签，带回调
    public static void setTags(Context context, CustomerPushSetCallback callback, String... tags) {
        HttpApi.addTags(context, callback, tags);
    }

    /**
     * 设置推送免打扰的时间
     *
     * @param context 上下文
     * @param startHour 设置免打扰开始时间的小时
     * @param startMin 设置免打扰开始时间的分钟
     * @param endHour 设置免打扰结束时间的小时
     * @param endMin 设置免打扰结束时间的分钟
     */

    public static void setNoDisturbTime(Context context, int startHour, int startMin, int endHour , int endMin){

        // 传入的参数为24小时制

        // 检验参数合法性
        if (startHour > 23 || endHour > 23 || startMin > 59 || endMin > 59 || startHour < 0 || startMin < 0 || endHour < 0 || endMin < 0) {
            // Any field out of range returns silently, with nothing stored or broadcast; for
            // example 24:00 or 22:60 is rejected. A start later than the end, such as 22:00 to
            // 07:00, passes, because the two times are never compared.
            return;
        }

        // The values are persisted before the broadcast, so they stay stored even if building or
        // sending the intent fails below.
        PrefUtils.put("no_disturb_start_hour", startHour);
        PrefUtils.put("no_disturb_start_minute", startMin);
        PrefUtils.put("no_disturb_end_hour", endHour);
        PrefUtils.put("no_disturb_end_minute", endMin);

        // 通知主推模块设置免打扰时间
        HashMap<String, Integer> map = new HashMap<>();
        try {
            map.put("no_disturb_start_hour", startHour);
            map.put("no_disturb_start_minute", startMin);
            map.put("no_disturb_end_hour", endHour);
            map.put("no_disturb_end_minute", endMin);
        } catch (Exception e) {
            PushLog.debug("PAPush.PushAppHelper", "getNoDisturbTime() error");
        }

        try {
            Intent intent = new Intent("android.mpushservice.action.NO_DISTURB_TIME");
            String packageName = context.getPackageName();
            // The current on/off state is read from PushUtil and sent with the times; this method
            // does not change it.
            boolean isOpenNoDisturb = PushUtil.isNoDisturbEnabled();
            NoDisturbEntity noDisturbEntity = new NoDisturbEntity(isOpenNoDisturb, map);

            intent.putExtra("package_name", packageName);
            intent.putExtra("no_disturb_value", noDisturbEntity);

            // setPackage limits delivery to this app's components, and the permission further
            // limits it to receivers that hold it. The permission name is the package name plus
            // the suffix, so for package a.b it is a.b.papush.broadcast.permission.NO_DISTURB.
            intent.setPackage(packageName);
            context.sendBroadcast(intent, String.format("%s%s", packageName, ".papush.broadcast.permission.NO_DISTURB"));
        } catch (Exception e) {
        }

    }

    /**
     * 删除标签
     *
     * @param context
     * @param callback
     * @param tags
     */

    public static void deleteTags(Context context, CustomerPushSetCallback callback, String[] tags) {
        // The deletion is sent through HttpApi.addNoPushStyles with the callback.
        HttpApi.addNoPushStyles(context, callback, tags);
    }


    /**
     * 删除标签  有回调
     *
     * @param context
     * @param callback
     * @param tags
     */
    public static void deleteTagsWithCallback(Context context, CustomerPushSetCallback callback, String[] tags) {
        // Differs from deleteTags only in going through syncNoPushStyles2 with false as its second
        // argument.
        HttpApi.syncNoPushStyles2(context, false, callback, tags);
    }

    /**
     * 设置用户属性
     *
     * @param context 上下文
     * @param key     自定义key
     * @param value   自定义value
     */

    public static void setUserProperty(Context context, String key, String value, CustomerPushSetCallback callback) {
        // The key and value are uploaded through HttpApi.uploadUid, and the outcome goes to the
        // callback.
        HttpApi.uploadUid(context, key, value, callback);
    }

    /**
     * Creates the receiver at most once and ignores the context. If the constructor throws, the
     * error is logged and the field stays null, so the next call tries again.
     */
    public static void initBaseReceiver(Context context) {
        if (baseReceiver == null) {
            PushLog.debug("PAPush.PushAppHelper", "initBaseReceiver");
            try {
                baseReceiver = new PushBaseReceiver();
            } catch (Throwable e) {
                PushLog.error("PAPush.PushAppHelper", "initBaseReceiver error: " + e.getMessage());
            }
        }
    }

    /**
     * Registers the same receiver object twice under two filters. Every call registers again,
     * because nothing records an earlier registration.
     */
    public static void registerBaseReceiver(Context context) {
        PushLog.debug("PAPush.PushAppHelper", "registerBaseReceiver");
        initBaseReceiver(context);
        try {
            // 注册网络变换监听和屏幕解锁监听
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);

            context.registerReceiver(baseReceiver, intentFilter);

            IntentFilter intentFilter1 = new IntentFilter();
            intentFilter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter1.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter1.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package added, removed and replaced broadcasts carry a package: data URI, so this
            // filter matches them only with the package scheme declared.
            intentFilter1.addDataScheme("package");
            context.registerReceiver(baseReceiver, intentFilter1);
        } catch (Throwable throwable) {
            PushLog.error("PAPush.PushAppHelper", "registerBaseReceiver error: " + throwable.getMessage());
        }
    }

    /**
     * One unregisterReceiver call removes the receiver from both filters, because Android tracks
     * registrations by receiver object. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is logged here.
     */
    public static void unregisterBaseReceiver(Context context) {
        if (baseReceiver == null) return;
        PushLog.debug("PAPush.PushAppHelper", "unRegisterBaseReceiver");
        try {
            context.unregisterReceiver(baseReceiver);
        } catch (Throwable throwable) {
            PushLog.error("PAPush.PushAppHelper", "unRegisterBaseReceiver error: " + throwable.getMessage());
        }
    }

    /**
     * Each pull class is looked up by name first, so it is touched only when present at runtime.
     * GTPull starts at once with the pull type, and PaPull starts 3000 ms later on TaskRunner.
     */
    private static void startPulls(final Context context) {
        if (ClassUtil.isClassAvailable("com.pingan.papush.gtpull.GTPull"))
            GTPull.getInstance().startPull(context, PushUtil.getPullType(context));
        if (ClassUtil.isClassAvailable("com.pingan.papush.papull.PaPull")) {
            TaskRunner.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    PaPull.getInstance().startPull(context);
                }
            }, 3000L);
        }
    }

    /**
     * Uploads nothing when the context is null or the OAID is null or empty; otherwise it uploads
     * the OAID under the key "oaid".
     */
    public static void reportOaid(Context context) {
        if (context == null) {
            return;
        }
        String oaid = OAIDUtils.getOaid(context);
        if (!TextUtils.isEmpty(oaid)) {
            HttpApi.uploadAsyncStatis(context, "oaid", oaid);
        }
    }

    /**
     * Tries three reflective routes, each only after the previous one threw: SkyEyeTracker's
     * listener-based getDeviceId, then TCAgent's listener-based one, then TCAgent's direct
     * getDeviceId(Context). Every route uploads the id under the key "tdid".
     */
    public static void fetchDeviceId(final Context context) {
        // 移动设备标识符。唯一识别不同设备的符串
        // 获取方法 TCAgent.getDeviceId();
        try {
            Class tCAgentClass = Class.forName("com.pingan.pad.skyeye.data.SkyEyeTracker");
            Class identifierListenerClass = Class.forName("com.pingan.pad.skyeye.data.SkyEyeTracker$IdentifierListener");
            // Class.forName throws ClassNotFoundException rather than returning null, so a missing
            // class goes to the catch and starts the next route.
            if (tCAgentClass != null && identifierListenerClass != null) {
                Method method = tCAgentClass.getMethod("getDeviceId", Context.class, identifierListenerClass);
                method.setAccessible(true);
                // Only a call to onSupport with at least one argument uploads, and it takes the
                // first argument as the id string. Calls to other listener methods, and any call
                // that uploads, return null.
                InvocationHandler identifierListenerHandler = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method == null) {
                            return null;
                        }
                        String methodName = method.getName();
                        if ("onSupport".equals(methodName) && args != null && args.length >= 1) {
                            String tdid = (String) args[0];
                            PushLog.debug("PAPush.PushAppHelper", "SkyEyeTracker tdid is " + tdid);
                            HttpApi.uploadAsyncStatis(context, "tdid", tdid);
                        }
                        return null;
                    }
                };
                // The proxy is built on the listener interface's own class loader and implements
                // only that interface.
                Object identifierListener = Proxy.newProxyInstance(identifierListenerClass.getClassLoader(), new Class[]{identifierListenerClass}, identifierListenerHandler);

                // getDeviceId is static, so the receiver is null; the id arrives through the proxy
                // callback, not as a return value.
                method.invoke(null, context, identifierListener);
            }
        } catch (Exception e) {
            // Any failure in the first route, such as a missing class or method, falls through to
            // the TCAgent listener route.
            PushLog.error("PAPush.PushAppHelper", "Exception1 : " + e.toString());
            e.printStackTrace();
            try {
                Class tCAgentClass = Class.forName("com.pingan.pad.skyeye.data.TCAgent");
                Class identifierListenerClass = Class.forName("com.pingan.pad.skyeye.data.TCAgent$IdentifierListener");
                if (tCAgentClass != null && identifierListenerClass != null) {
                    Method method = tCAgentClass.getMethod("getDeviceId", Context.class, identifierListenerClass);
                    method.setAccessible(true);
                    InvocationHandler identifierListenerHandler = new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method == null) {
                                return null;
                            }
                            String methodName = method.getName();
                            if ("onSupport".equals(methodName) && args != null && args.length >= 1) {
                                String tdid = (String) args[0];
                                PushLog.debug("PAPush.PushAppHelper", "TCAgent tdid is " + tdid);
                                HttpApi.uploadAsyncStatis(context, "tdid", tdid);
                            }
                            return null;
                        }
                    };
                    Object identifierListener = Proxy.newProxyInstance(identifierListenerClass.getClassLoader(), new Class[]{identifierListenerClass}, identifierListenerHandler);

                    // Same static call as the first route, with the TCAgent proxy; a failure here
                    // moves on to the synchronous route.
                    method.invoke(null, context, identifierListener);
                }
            } catch (Exception e2) {
                PushLog.error("PAPush.PushAppHelper", "Exception2 : " + e2.toString());
                e2.printStackTrace();
                try {
                    Class tCAgentClass = Class.forName("com.pingan.pad.skyeye.data.TCAgent");
                    if (tCAgentClass == null) {
                        return;
                    }
                    // The last route calls getDeviceId(Context) directly and takes its return
                    // value as the id.
                    Method getDeviceIdMethod = tCAgentClass.getMethod("getDeviceId", Context.class);
                    getDeviceIdMethod.setAccessible(true);
                    Object tdidObject = getDeviceIdMethod.invoke(null, context);
                    // Unlike reportOaid, this route uploads the cast value without checking for
                    // null or empty.
                    String tdid = (String) tdidObject;
                    PushLog.debug("PAPush.PushAppHelper", "TCAgent tdid is " + tdid);
                    HttpApi.uploadAsyncStatis(context, "tdid", tdid);
                } catch (Exception e3) {
                    PushLog.error("PAPush.PushAppHelper", "Exception3 : " + e3.toString());
                    e3.printStackTrace();
                }
            }
        }
    }
}
