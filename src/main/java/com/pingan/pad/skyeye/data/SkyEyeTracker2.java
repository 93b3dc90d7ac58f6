/*
 * Exposes static tracker entry points. The event, page, pause, resume, error and location calls
 * each fill an EventPayload with an apiType code and occurTime and post it as what 102 to
 * ProcessingQueue's handler. Most entry points call init(context, null, null) while initStarted is
 * false, so ids then come only from manifest meta-data or ChannelConfig.json. Pause and resume
 * drive a private HandlerThread: onPause queues codes 1 and 2 on PauseHandler and onResume removes
 * them. The quit state in SkyEyePrefs ("1" after pause, "0" after resume, "2" after session end)
 * gates the session end.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class SkyEyeTracker2 {

    /**
     * Set at the start of init so nested or repeated calls return at once; every failure path in
     * init clears it so a later call can retry.
     */
    public static volatile boolean initStarted = false;
    /**
     * Starts true, so onLocation drops fixes until the first onResume; PauseHandler code 1 sets it
     * again 1 s after a pause.
     */
    public static volatile boolean paused = true;
    /**
     * Set each time onPageEvent posts a payload; never cleared in this class.
     */
    public static volatile boolean pageEventSent = false;
    /**
     * One-shot flag armed by onPageEnd with needCheck or onResume with needCheck2, and consumed by
     * the next onPageStart.
     */
    private static boolean skipNextPageStart = false;

    /**
     * Started in the static initializer; its looper backs pauseHandler, so delayed pause work and
     * the heartbeat run on this thread, not the caller's.
     */
    private static final HandlerThread pauseThread = new HandlerThread("SkyEyePauseEventThread");
    private static Handler pauseHandler = null;

    /**
     * Posted as msg.obj with what 102; every entry point puts at least apiType and occurTime into
     * params.
     */
    public static class EventPayload {
        public HashMap<String, Object> params = new HashMap<String, Object>();
    }

    public static class ProviderFactory {
        /**
         * Provider code 1 maps to ProviderManager.getProvider(); any other code returns null, and
         * getProvider only delegates here.
         */
        public static DataProvider createProvider(int provider) {
            switch (provider) {
                case 1:
                    return ProviderManager.getProvider();
                default:
                    return null;
            }
        }

        public static DataProvider getProvider(int provider) {
            return createProvider(provider);
        }
    }

    static {
        pauseThread.start();//在静态块中启动这个线程
        pauseHandler = new PauseHandler(pauseThread.getLooper());//将这个线程拿到的looper给了这个handler。以后只要调用了pauseHandler那么这个消息就会被放到这个线程的消息队列中，由其轮询处理该消息。
    }

    /**
     * Parses Strings and widens Double or Float; null, unparsable strings and any other type, such
     * as Integer, give 0. For example "121.5" gives 121.5 and "abc" gives 0.
     */
    private static double toDouble(final Object o) {
        if (null == o) {
            return 0;
        }

        double value = 0d;
        try {
            if (o instanceof String) {
                value = Double.parseDouble((String) o);
            } else if ((o instanceof Double) || (o instanceof Float)) {
                value = ((Number) o).doubleValue();
            }
        } catch (Throwable th) {
            value = 0d;
        }
        return value;
    }

    /**
     * A null context is logged and answered with null.
     */
    public static String getDeviceId(Context context) {
        if (context != null) {
            return DeviceUtil2.getCookieId(context);
        } else {
            Logger.logInfo("调用getDeviceId(Context context)时，参数context不能为空");
        }
        return null;
    }

    /**
     * Matches keys case-insensitively and returns the first match in keySet order through
     * String.valueOf, so a numeric value 12345 becomes "12345"; a null bundle or no match gives
     * null.
     */
    private static String getMetaDataValue(final Bundle metaData, final String key) {
        if (metaData != null) {
            for (String lKey : metaData.keySet()) {
                if (lKey.equalsIgnoreCase(key)) {
                    return String.valueOf(metaData.get(lKey));
                }
            }
        }

        return null;
    }

    public static void scheduleTimer() {
        // Removing first keeps a single heartbeat chain, since each code 3 run queues itself
        // again; the first beat runs 2 s later.
        pauseHandler.removeMessages(3);
        pauseHandler.sendEmptyMessageDelayed(3, 2000L);
    }

    /**
     * Posts the apiType 1 start payload that init sends once configuration has succeeded.
     */
    private static void sendInitEvent(int apiType) {
        EventPayload payload = new EventPayload();//EventPayload类中只有一个变量
        payload.params.put("apiType", 1);
        payload.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
        Message msg = Message.obtain();
        msg.what = 102;
        msg.obj = payload;
        ProcessingQueue.getHandler().sendMessage(msg);//把这个消息放入消息队列。
    }

    /**
     * Emits only while paused is false. The event uses the LBS id, which onEvent excludes
     * from reportGpsLocation, so this does not loop back here.
     */
    public static void onLocation(Context context,
                                  double longitude,
                                  double latitude,
                                  long actiontime, int type) {
        Logger.logAll(new String[]{"Location type: " + type});

        if (!paused) {
            HashMap<String, Object> eventMap = new HashMap<String, Object>(4);
            eventMap.put("longitude", longitude);
            eventMap.put("latitude", latitude);
            eventMap.put("actiontime", actiontime);
            eventMap.put("isBackground", SdkConfig.inBackground);
            eventMap.put("type", type);

            onEvent(context, "$BindEvent$Location$LBS", "$BindEvent", eventMap);
        }
    }

    /**
     * A null context is logged and a null message is silently ignored; the apiType 5 payload is
     * posted even if the lazy init attempt fails.
     */
    public static void onError(Context context, String throwable) {
        if (context == null) {
            Logger.logInfo("onError failed Context is null");
            return;
        }
        if (throwable == null) {
            return;
        }

        try {
            if (!initStarted) {
                init(context, null, null);//假如未初始化，先调用这个方法
            }
            EventPayload payload = new EventPayload();
            payload.params.put("apiType", 5);
            payload.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
            payload.params.put("throwable", throwable);
            Message.obtain(ProcessingQueue.getHandler(), 102, payload).sendToTarget();//Obtain也是拿到感兴趣的信息，然后放在消息队列里
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }
    }
    //初始化的操作
    public static void init(Context context, String appId, String channel) {
        if (initStarted) {
            return;
        }
        // Marked before any checks; the null-context branch and every later failure clear it
        // again, so only a fully successful run leaves it true.
        initStarted = true;
        if (context == null) {
            Logger.logDebug("Init failed Context is null");
            initStarted = false;
            return;
        }
        Logger.logDebug("1.6.0.1");
        long curmills = System.currentTimeMillis();
        Logger.logDebug("Init Begin at: " + curmills);
        SdkConfig.appContext = context.getApplicationContext();//赋值给这个变量
        StringUtil.logTag = "SkyEyeLog";//给这个日志的标签赋值

        // Writes the marker only when the stored value is missing or does not already contain it.
        String tags = SkyEyePrefs.getInitMarker();
        if (tags == null || !tags.contains(">?\u0012")) {
            SkyEyePrefs.setInitMarker(">?\u0012");
        }

        // Device id logging is handed to StringUtil.execute instead of running inline in init.
        StringUtil.execute(new DeviceIdLogTask(context));//处理log的一个task任务

        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);//得到appInfo
            Bundle metaData = appInfo.metaData;//有metadata得到metaData，这个是从清单文件中的一个标签
            // Non-empty meta-data values override the appId and channel arguments.
            String sAppId = getMetaDataValue(metaData, SkyEyeConstants.appIdKey);//根据key获得value
            String sChannelId = getMetaDataValue(metaData, SkyEyeConstants.channelIdKey);//根据key获得value

            if (!StringUtil.isEmpty(sAppId)) {//如果这个sAppID不为空，那么就为appId赋值为sAppId
                appId = sAppId;
            }
            if (!StringUtil.isEmpty(sChannelId)) {//如果sChannelId不为空，那么就为channel赋值为sChannelId
                channel = sChannelId;
            }
            // Channel precedence is ChannelConfig.json, then meta-data, then the argument, then
            // "Default": argument "store", meta-data "web" and an empty file give "web".
            sChannelId = StringUtil.readConfigFile(context, "ChannelConfig.json");
            if (!StringUtil.isEmpty(sChannelId)) {
                channel = sChannelId;
            }
            if (StringUtil.isEmpty(channel)) {//channel为空，则赋值通道为"Default"
                channel = "Default";
            }

            if (StringUtil.isEmpty(appId)) {//如果AppID为空，那么isinitstarted为false（这些为未初始化成功）
                initStarted = false;
                Logger.logInfo("[SDKInit] AppId is null");//打印log，说AppID是空
                return;
            }
            if (!StringUtil.hasPermission(context, "android.permission.INTERNET")) {//如果没有网络权限，那么isinitstarted为false
                initStarted = false;
                Logger.logInfo("[SDKInit] Permission \"android.permission.INTERNET\" is needed.");
                return;
            }

            SdkConfig.initConfig(appId, channel);//如果上面没有问题的情况下用这个方法
        } catch (Throwable e) {
            // Reached on PackageManager failures such as an unknown package, or on errors from
            // initConfig; clearing the flag lets a later call start over.
            initStarted = false;
            Logger.logError("[SDKInit] Failed to initialize!", e);
            return;
        }

        // A failure in this second phase clears initStarted even though SdkConfig was already
        // written, so a retry runs initConfig again.
        try {
            ReflectionBridge.init();
            initSessionStart();
            sendInitEvent(0);
            Logger.logDebug("Analytics SDK Initializing...\n"
                    + "\tSDK_VERSION is: Android+SkyEye+V1.6.0.1\n"
                    + "\tApp ID is: " + SdkConfig.appId + "\n"
                    + "\tApp Channel is: " + SdkConfig.appChannel);
        } catch (Throwable e) {
            initStarted = false;
            Logger.logError("[SDKInit] Failed to initialize!", e);
        }

        // Timing is logged even when the second phase failed.
        long now = System.currentTimeMillis();
        Logger.logDebug("Init End at: " + now);
        Logger.logDebug("Init duration: " + (now - curmills));
    }

    /**
     * An empty eventId is dropped and a null context is logged. Unlike onPageEvent, the apiType 4
     * payload is posted even when the lazy init fails. The caller's map object itself goes into
     * the payload and is then scanned for coordinates by reportGpsLocation.
     */
    public static void onEvent(Context context, String eventId, String eventLabel, Map<String, Object> eventMap) {
        if (TextUtils.isEmpty(eventId)) {
            Logger.logInfo("埋点 eventId=\"\"或eventId=null，onEvent事件埋点无效");//这里是事件id为空，就不进行上传了
        } else if (null != context) {
            if (!initStarted) {
                init(context, null, null);//没有初始化，先调用init方法
            }

            try {
                Logger.logDebug("onEvent being called! eventId: " + eventId + ", eventLabel: " + eventLabel + ", eventMap: " + (eventMap == null ? "null" : ("mapSize: " + eventMap.size())));
                EventPayload payload = new EventPayload();
                payload.params.put("apiType", 4);
                payload.params.put("event_id", StringUtil.sanitize(eventId));
                payload.params.put("eventLabel", eventLabel != null ? StringUtil.sanitize(eventLabel) : null);
                payload.params.put("map", eventMap);
                payload.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
                Message.obtain(ProcessingQueue.getHandler(), 102, payload).sendToTarget();

                if (!"$BindEvent$Location$LBS".equals(eventId)) {
                    reportGpsLocation(context, eventMap);
                }
            } catch (Throwable e) {
                Logger.logThrowable(e);
            }
        } else {
            Logger.logInfo("onEvent failed Context is null");
        }
    }

    /**
     * A skip armed by onPageEnd or onResume swallows exactly this one call and clears the flag;
     * otherwise the call posts apiType 6.
     */
    public static void onPageStart(Context context, String pageName, Map<String, Object> arg2) {
        if (context == null) {
            Logger.logInfo("onPageStart failed Context is null");
        } else if (skipNextPageStart) {
            skipNextPageStart = false;
        } else {
            SkyEyeTracker2.onPageEvent(context, pageName, arg2, 6);
        }

    }

    /**
     * Posts only when initStarted still holds after the lazy init; a null pageName is sent as "".
     */
    private static void onPageEvent(Context context, String pageName, Map<String, Object> assistParams, int apiType) {
        if (context == null) {
            Logger.logInfo("onPageEvent failed Context is null");
        } else {
            if (!initStarted) {
                init(context, null, null);
            }

            try {
                if (initStarted) {
                    EventPayload payload = new EventPayload();
                    payload.params.put("apiType", apiType);
                    payload.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
                    payload.params.put("pageName", pageName == null ? "" : StringUtil.sanitize(pageName));
                    payload.params.put("map", assistParams);
                    Message.obtain(ProcessingQueue.getHandler(), 102, payload).sendToTarget();
                    pageEventSent = true;
                }
            } catch (Throwable e) {
                Logger.logThrowable(e);
            }

        }
    }

    /**
     * With needCheck no end event is sent. Instead it arms skipNextPageStart, which suppresses the
     * next onPageStart.
     */
    public static void onPageEnd(Context context, String pageName, Map<String, Object> arg2, boolean needCheck) {
        if (context == null) {
            Logger.logInfo("onPageEnd failed Context is null");
        } else if (needCheck) {
            skipNextPageStart = true;
        } else {
            // Without needCheck the end is posted as apiType 7.
            SkyEyeTracker2.onPageEvent(context, pageName, arg2, 7);
        }

    }

    /**
     * Unlike onResume, this does not lazily init. The quit state is set to "1" first so the later
     * code 2 run finds it. Pending codes 1, 2 and 3, including the heartbeat, are cleared before
     * new ones are queued, so repeated pauses never stack.
     */
    public static void onPause(Context context, String activityName, boolean needCheck) {
        if (context == null) {
            Logger.logInfo("onPause failed Context is null");
            return;
        } else {
            SkyEyePrefs.setAppQuitState("1");

            try {
                Logger.logDebug("onPause being called! pageName: " + activityName + ", FromAPI: " + needCheck);
                EventPayload payload = new EventPayload();
                payload.params.put("apiType", 3);
                payload.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
                payload.params.put("pageName", activityName);
                Message.obtain(ProcessingQueue.getHandler(), 102, payload).sendToTarget();
            } catch (Throwable e) {
                Logger.logThrowable(e);
            }
            removePauseMessages();
            // With the default 30 s wait: a resume at 0.5 s removes both codes and paused stays
            // false; a resume at 10 s finds paused already true from code 1 but still removes code
            // 2; with no resume, code 2 runs at 30 s and ends the session.
            pauseHandler.sendEmptyMessageDelayed(1, 1000);
            pauseHandler.sendEmptyMessageDelayed(2, SdkConfig.backgroundWaitMs);
        }
    }

    public static void onResume(Context context, String activityName, boolean needCheck, boolean needCheck2) {
        if (context == null) {
            Logger.logInfo("onResume failed Context is null");
            return;
        }
        if (!initStarted) {
            init(context, null, null);
        }
        // Enables onLocation reporting. PauseHandler sets paused again 1 s after a pause.
        paused = false;
        removePauseMessages();//删去1，2，3号消息
        // With the state at "0", endSessionIfQuitting sends no session end until the next onPause.
        SkyEyePrefs.setAppQuitState("0");
        // needCheck2 skips the apiType 2 resume payload and arms skipNextPageStart instead.
        if (needCheck2) {
            skipNextPageStart = true;

        } else {
            try {
                Logger.logDebug("onResume being called! pageName: " + activityName + ", FromAPI: " + needCheck);
                EventPayload payload = new EventPayload();
                payload.params.put("apiType", 2);
                payload.params.put("occurTime", System.currentTimeMillis());
                payload.params.put("pageName", activityName);
                Message.obtain(ProcessingQueue.getHandler(), 102, payload).sendToTarget();
            } catch (Throwable e) {
                Logger.logThrowable(e);
            }
        }
    }

    /**
     * Keys longitude/lng and latitude/lat are read directly, and black_box_gps is read as a
     * "lng,lat" string; a later key in map order overwrites an earlier one. For example
     * "121.47,31.23" gives 121.47 and 31.23, while "1,2,3" or a string without a comma is ignored.
     */
    private static void reportGpsLocation(Context context, Map<String, Object> eventMap) {
        if (eventMap == null) {
            return;
        }

        double longitude = 0;
        double latitude = 0;
        for (String key : eventMap.keySet()) {
            Object value = eventMap.get(key);
            if (value == null) {
                continue;
            }

            if ("longitude".equals(key) || "lng".equals(key)) {
                longitude = toDouble(value);
            } else if ("latitude".equals(key) || "lat".equals(key)) {
                latitude = toDouble(value);
            } else if ("black_box_gps".equals(key)) {
                if ((value instanceof String)) {
                    String gpsStr = (String) value;
                    if (gpsStr.indexOf(",") > -1) {
                        String[] arr = gpsStr.split(",");
                        if (arr == null || arr.length != 2) {
                            continue;
                        }

                        longitude = toDouble(arr[0]);
                        latitude = toDouble(arr[1]);

                    }
                }

            }
        }

        // Both values must be non-zero, so a missing or unparsable coordinate, or one exactly 0,
        // sends nothing; a valid pair goes to onLocation as type 5.
        if (longitude != 0 && latitude != 0) {
            onLocation(context, longitude, latitude, System.currentTimeMillis(), 5);
        }
    }

    /**
     * Called by PauseHandler for code 2, backgroundWaitMs after onPause.
     */
    public static void onBackground() {
        endSessionIfQuitting();
    }

    public static Handler getPauseHandler() {
        return pauseHandler;
    }

    /**
     * Shared by onPause and onResume; besides cancelling the pending pause work, it stops the code
     * 3 heartbeat chain.
     */
    private static void removePauseMessages() {
        pauseHandler.removeMessages(1);
        pauseHandler.removeMessages(2);
        pauseHandler.removeMessages(3);
    }

    /**
     * Acts only while the quit state is "1", that is, after onPause with no later onResume. It
     * drops any what 104 still pending on ProcessingQueue, posts apiType 3 with sessionEnd 1, and
     * moves the state to "2" so a second trigger sends nothing.
     */
    private static void endSessionIfQuitting() {
        try {
            Logger.logAll(new String[]{"app is into background, session will over after being waited for "
                    + SdkConfig.backgroundWaitMs / 1000 + " sec, now isAppQuiting = " + SkyEyePrefs.getAppQuitState()});

            if ("1".equals(SkyEyePrefs.getAppQuitState())) {//app处于退出状态时
                ProcessingQueue.getHandler().removeMessages(104);//移除消息队列中104号消息

                EventPayload payload = new EventPayload();//上报消息表明切换到后台
                payload.params.put("apiType", 3);
                payload.params.put("occurTime", String.valueOf(System.currentTimeMillis()));
                payload.params.put("sessionEnd", 1);
                Message.obtain(ProcessingQueue.getHandler(), 102, payload).sendToTarget();
                SkyEyePrefs.setAppQuitState("2");//将退出状态改为2

            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * A stored 0 means no start time yet. Otherwise the stored time is kept, and overOneDay is set
     * once more than 86,400,000 ms have passed; a start stored 25 h ago gives 90,000,000 ms.
     */
    private static void initSessionStart() {
        if (SkyEyePrefs.getSessionStartTime() == 0) {//没有记录时写入当前时间
            SkyEyePrefs.setSessionStartTime(System.currentTimeMillis());
        } else {
            long temp = System.currentTimeMillis() - SkyEyePrefs.getSessionStartTime();
            if (temp > 24 * 60 * 60 * 1000) {
                //距离记录的时间超过一天
                StringUtil.overOneDay = true;
            }
        }
    }
}
