/*
 * Bootstraps a tracking SDK: initSDK runs a fixed sequence that stores the context, loads a
 * built-in default config, sets up storage, the HTTP client and the SkyEyeTracker, builds common
 * parameters, fetches the remote config, and hooks network, activity lifecycle and crash events.
 * Each event is a Gson JsonObject of common params, an eventID, a pageID and an "ext" field
 * holding a serialized JSON string. Each one is written through
 * SharepreferencedUtil.writeSP_String under a key from AppUtil.getSystemTime, and
 * UploadLog.uploadLogHandler later sends the stored logs. A main-looper Handler repeats uploads
 * every 60 s while any activity is started, and the chain stops when the last started activity
 * stops. State shared across these paths lives in static Constant fields and in activityCount and
 * isForeground here.
 */
package com.pingan.datalib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.pingan.datalib.cominfo.CommonBean;
import com.pingan.datalib.cominfo.CommonInfoUtil;
import com.pingan.datalib.customlog.TraceLog;
import com.pingan.datalib.database.DBHandler;
import com.pingan.datalib.net.UploadLog;
import com.pingan.datalib.property.PropertyBean;
import com.pingan.datalib.sec.AES;
import com.pingan.datalib.sphandler.FastSharedPreferences;
import com.pingan.datalib.util.AppUtil;
import com.pingan.datalib.util.Constant;
import com.pingan.datalib.util.GsonUtil;
import com.pingan.datalib.util.LocationUtils;
import com.pingan.datalib.util.LogUtil;
import com.pingan.datalib.util.SharepreferencedUtil;
import com.pingan.datalib.util.WifiReceiver;
import com.pingan.pad.skyeye.data.SkyEyeTracker;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * SDK 入口
 */
public class TrackInitial
{
    /**
     * Created lazily by startAutoUploadLog and kept for the process lifetime. It is bound to the
     * main looper, so every upload it triggers runs on the main thread.
     */
    private static Handler mHandler;
    /**
     * Message "what" code for the repeating upload. The handler uses it when posting, checking and
     * removing messages.
     */
    private static final int MSG_ID_AUTO_UPLOAD = 1;
    /**
     * Delay in milliseconds (60000 ms = 60 s) between one automatic upload and the next.
     */
    private static final int AUTO_UPLOAD_TIME_GAP = 60000;

    /**
     * SDK Init
     *
     * @param context Application Context must
     */
    public static void initSDK(Context context)
    {
        // Passes null id and key, so isAppIdAndKeyConfigedByApi is false: CommonBean gets its
        // single-argument constructor and SkyEyeTracker gets init(context).
        initSDK(context, null, null);
    }

    /**
     * SDK Init
     *
     * @param context Application Context must
     * @param appid   app id passed by api, or null to use the one configured in manifest
     * @param secretKey   app key passed by api, or null to use the one configured in manifest
     */
    public static void initSDK(Context context, String appid, String secretKey)
    {
        // Must be set before anything else, because later steps such as getConfigUrl read
        // Constant.context. Later calls also depend on this order: initDefaultProperty runs before
        // pullPropertyInfo, so Constant.propertyBean is non-null while the request is in flight.
        // initSPHandler runs before getlocation and copyLogToDB, which call
        // FastSharedPreferences.get. initNetPlugins and initCommonsParams run before
        // pullPropertyInfo, whose request uses the OkHttpUtils client and CommonBean.appid.
        Constant.context = context;
        // The AES IV comes from a string resource and is stored statically before any step that
        // could encrypt.
        AES.ivParameter = context.getString(R.string.ivParameter);
        LogUtil.openLog(TraceLog.LOG_ON);

        // 打印一些信息
        logSDKInitStart();

        // 记录app进入前台的时间
        recordAppFocusTime(context);

        // 获取默认配置，即打新包时不拉取配置时，要获取的配置
        initDefaultProperty(context);

        // 初始化轻量方案
        initSPHandler(context);

        // 插件化
        initNetPlugins(context);

        // PAD
        initPAD(context, appid, "");

        // 获取一次地理位置
        getlocation(context);

        // 初始化通用参数
        initCommonsParams(context, appid, secretKey);

        // SDK配置文件拉取
        pullPropertyInfo(context);

        // 注册网络状态监听广播
        registerBroadcast(context);

        // 注册生命周期观察者（一般在sdk初始化时调用）
        registerlife(context);

        // app 启动log上报
        recordAppStartLog(context);

        // 捕获崩溃日志
        catchCrashLog(context);

        // 把SP中的日志全部写入数据库
        copyLogToDB(context);

        // 开启自动上传
        startAutoUploadLog();

        // The flag is the negation of "both given by API", so getConfigString prints "manifest"
        // when either value is missing. For appid "a" and key "", the check is false, the flag is
        // true, and the log says manifest.
        logSDKInitFinish(!isAppIdAndKeyConfigedByApi(appid, secretKey));

        // SDK初始化完成标识
        Constant.isSDKInit = true;
    }

    /**
     * Sets up a self-repeating upload. Each handled message uploads and then posts the next
     * message 60 s later, so one posted message keeps the chain alive until stopAutoUploadLog
     * removes the pending one. It is called from initSDK and from onActivityStarted when the count
     * is 0.
     */
    private static void startAutoUploadLog()
    {
        if (mHandler == null)
        {
            mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
            {
                @Override
                public boolean handleMessage(@NonNull Message msg)
                {
                    // The callback does not check msg.what. Any message delivered to this handler
                    // therefore triggers an upload and schedules another.
                    LogUtil.i("60s自动上传，触发上传");
                    UploadLog.uploadLogHandler();
                    // 每60s触发一次上传
                    mHandler.sendEmptyMessageDelayed(MSG_ID_AUTO_UPLOAD, AUTO_UPLOAD_TIME_GAP);
                    // Returning true marks the message as handled by this callback.
                    return true;
                }
            });
        }

        // Keeps a second call from starting a parallel chain. For example, initSDK posts the first
        // message; when the first activity then starts, hasMessages is true and only "already
        // opened" is logged.
        if (!mHandler.hasMessages(MSG_ID_AUTO_UPLOAD))
        {
            LogUtil.i("60s自动上传打开");
            mHandler.sendEmptyMessageDelayed(MSG_ID_AUTO_UPLOAD, AUTO_UPLOAD_TIME_GAP);
        }
        else
        {
            LogUtil.i("60s自动上传已打开过");
        }
    }

    /**
     * Removing the pending message ends the loop, because only a delivered message schedules the
     * next one. The handler object is kept, so a later startAutoUploadLog reuses it.
     */
    private static void stopAutoUploadLog()
    {
        LogUtil.i("60s自动上传关闭");
        if (mHandler != null)
        {
            mHandler.removeMessages(MSG_ID_AUTO_UPLOAD);
        }
    }

    /**
     * True only when both values are non-empty; null and "" count as missing. A lone appid or a
     * lone key counts as not configured.
     */
    private static boolean isAppIdAndKeyConfigedByApi(String appid, String key)
    {
        return !TextUtils.isEmpty(appid) && !TextUtils.isEmpty(key);
    }

    /**
     * 复制SP中的日志到数据库，一次性全部完成
     *
     * @param context
     */
    public static void copyLogToDB(Context context)
    {
        // Moves every entry of the "log_content_basic" store into the database in one pass. Each
        // non-empty value is parsed as JSON and inserted as one row, and empty values are skipped.
        // The store is cleared afterwards. initSDK calls this after recordAppStartLog, just before
        // the upload loop starts.
        FastSharedPreferences fastSP = FastSharedPreferences.get("log_content_basic");
        for (String key : fastSP.getAll().keySet())
        {
            String value = fastSP.getString(key, "");
            if (!TextUtils.isEmpty(value))
            {
                DBHandler.insertDB(GsonUtil.parseJson(value));
            }
        }
        // 复制完毕后清一下SP
        fastSP.edit().clear().apply();
        // Resets the stored log counter to 0 to match the now-empty log store.
        FastSharedPreferences.get("log_count").edit().putInt("log_count_key", 0).apply();
    }


    // 相关插件化功能，设置两个 10s 的超时
    public static void initNetPlugins(Context context)
    {
        // Replaces the global OkHttpUtils client with one that uses 10,000 ms connect and read
        // timeouts. Later OkHttpUtils calls, including the pullPropertyInfo request, go through
        // this client.
        OkHttpUtils.initClient(
                new OkHttpClient.Builder()
                        .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                        .readTimeout(10000L, TimeUnit.MILLISECONDS)
                        .build());
    }

    /**
     * 设置默认配置文件
     *
     * @param context
     */
    public static void initDefaultProperty(Context context)
    {
        // Built-in config that stays in Constant.propertyBean until a remote fetch returns code
        // 200. Its pageID and eventID are null, so both map conversions below are skipped and
        // Constant.mapEventId and Constant.mapPageId keep whatever they held.
        String spString = "{\"code\":200,\"msg\":\"操作成功\",\"success\":true,\"data\":{\"isCollect\":1,\"isPadOpen\":1,\"isKYOpen\":1,\"pageID\":null,\"eventID\":null,\"isAuto\":1,\"configInfo\":\"0000000000\"},\"time\":\"2020-08-26 15:54:50\"}";
        Constant.propertyBean = GsonUtil.jsonToBean(spString, PropertyBean.class);
        // A map is rebuilt only when its source string is present, so a null field never clears an
        // existing map.
        if (Constant.propertyBean.getData().getEventID() != null)
        {
            Constant.mapEventId = AppUtil.transString2Map(Constant.propertyBean.getData().getEventID());
        }
        if (Constant.propertyBean.getData().getPageID() != null)
        {
            Constant.mapPageId = AppUtil.transString2Map(Constant.propertyBean.getData().getPageID());
        }
    }

    /**
     * Posts a JSON body with appId, deviceId, sign, time and comment to the config endpoint
     * asynchronously. The sign is computed from the same currentTime string that is sent as time.
     * On success, the config and the ID maps are replaced and a $10025 event is logged.
     */
    public static void pullPropertyInfo(Context context)
    {
        String currentTime = String.valueOf(System.currentTimeMillis());
        JsonObject eventParams = new JsonObject();
        eventParams.addProperty("appId", CommonBean.appid);
        eventParams.addProperty("deviceId", CommonBean.device_id);
        eventParams.addProperty("sign", AppUtil.getSignValue(currentTime));
        eventParams.addProperty("time", currentTime);
        eventParams.addProperty("comment", CommonInfoUtil.getCommentParam());

        String str = eventParams.toString();

        // Runs asynchronously. Until a callback fires, readers of Constant.propertyBean see the
        // default config from initDefaultProperty.
        OkHttpUtils.postString().url(getConfigUrl()).content(str).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(new StringCallback()
        {
            @Override
            public void onError(Call call, Exception e, int id)
            {
                // On network failure, only a log line is written and the current config stays in
                // place.
                LogUtil.i("获取配置失败：" + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id)
            {
                // Only a response whose "code" is 200 replaces the config. Any other code leaves
                // the previous bean in place and is logged below.
                if (GsonUtil.parseJson(response).get("code").getAsInt() == 200)
                {
                    LogUtil.i("获取配置成功：" + response);
                    // The whole bean is replaced, but each ID map is rebuilt only when its field
                    // is non-null. If eventID comes back null, the earlier event map stays.
                    Constant.propertyBean = GsonUtil.jsonToBean(response, PropertyBean.class);
                    if (Constant.propertyBean.getData().getEventID() != null)
                    {
                        Constant.mapEventId = AppUtil.transString2Map(Constant.propertyBean.getData().getEventID());
                    }
                    if (Constant.propertyBean.getData().getPageID() != null)
                    {
                        Constant.mapPageId = AppUtil.transString2Map(Constant.propertyBean.getData().getPageID());
                    }
                    // 刷新配置后记录一条日志
                    JsonObject eventParams = new JsonObject();
                    CommonInfoUtil.addCommonsParam(eventParams);
                    // Records the config refresh as event $10025. The pageID is the literal string
                    // "null", and the full response text is stored in ext.configinfo.
                    eventParams.addProperty("eventID", "$10025");
                    eventParams.addProperty("pageID", "null");

                    JsonObject extParams = new JsonObject();
                    extParams.addProperty("configinfo", response);
                    eventParams.addProperty("ext", extParams.toString());
                    LogUtil.i("onEvent, eventId:$10025【刷新配置】");
                    SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
                } else
                {
                    LogUtil.i("获取配置失败：" + response);
                }
            }
        });

    }

    /**
     * Picks the test URL when TraceLog.ENV_TYPE equals the test type, and the production URL
     * otherwise, including for the dev type.
     */
    private static String getConfigUrl()
    {
        String url;
        if (TraceLog.ENV_TYPE_TEST.equals(TraceLog.ENV_TYPE))
        {
            url = "https://data-collect-test.example/ddpDataCollectController/appConfig";
        }
        else
        {
            url = "https://data-collect.example/ddpDataCollectController/appConfig";
        }
        // The regex matches the scheme and host up to the first slash, and that prefix is replaced
        // by the datalib_server string. Only the path of the chosen URL survives, and both
        // branches share the same path. replaceFirst treats "$" and "\" in the resource string as
        // replacement syntax.
        url = url.replaceFirst("^\\w+://[^/]+", Constant.context.getString(R.string.datalib_server));
        LogUtil.i("config地址：" + url);
        return url;
    }


    // 记录app启动时时间
    public static void recordAppFocusTime(Context context)
    {
        // Start of the current foreground period. onActivityStarted overwrites it each time the
        // started-activity count rises from 0. appHoldTime values in background and crash events
        // are measured from it.
        Constant.APPFOCUSTIME = System.currentTimeMillis();
    }

    // 注册Activity生命周期回调
    public static void registerlife(Context context)
    {
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            // The Application cast throws ClassCastException unless initSDK received an
            // Application. These callbacks track the count of started activities for foreground
            // and background detection, and record per-page hold times keyed by class simple name.
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState)
            {

            }

            /**
             * 控制前台时长，若有打开多个activity，则只第一次记录，后面不记录时间，主要用于多activity跳转
             */
            @Override
            public void onActivityStarted(@NonNull Activity activity)
            {
                // 如果记录不为0，说明前面有未关闭的activity，则无需设置
                if (activityCount == 0)
                {
                    // app此时在前台被看到
                    isForeground = true;
                    // 记录app主动展示给用户的时间
                    Constant.APPFOCUSTIME = System.currentTimeMillis();
                    // 开启60s上传一次
                    startAutoUploadLog();
                }
                // Incremented after the zero check, so only the first start in a run of starts is
                // treated as coming to the foreground. Trace: A starts (0→1, loop on), B starts
                // (1→2), A stops (2→1), B stops (1→0, background event).
                activityCount += 1;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity)
            {
                // Keyed by simple class name, so two live instances of one activity class share
                // one entry, and the later resume overwrites the earlier time.
                String activityName = activity.getClass().getSimpleName();
                Constant.pageHoldDurationMap.put(activityName, System.currentTimeMillis());
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity)
            {
                String pageid = activity.getClass().getSimpleName();
                long pageholdtime;
                // If no resume time was recorded for this name, the hold time is measured from
                // Constant.APPFOCUSTIME instead.
                Long pageresumetime = Constant.pageHoldDurationMap.get(pageid);
                if(pageresumetime != null)
                {
                    pageholdtime = pageresumetime;
                }else
                {
                    pageholdtime = Constant.APPFOCUSTIME;
                }
                // Duration in milliseconds. For example, a resume at 1,000 and a pause at 4,500
                // give 3500.
                long pageHoldDuration = System.currentTimeMillis() - pageholdtime;

                // 记录 activity 的页面停留时间
                JsonObject eventParams = new JsonObject();
                // Event $10018 carries the activity's hold time in ext.pageHoldTime as a string.
                eventParams.addProperty("eventID", "$10018");
                eventParams.addProperty("pageID", pageid);
                CommonInfoUtil.addCommonsParam(eventParams);

                JsonObject extParams = new JsonObject();
                extParams.addProperty("pageHoldTime", String.valueOf(pageHoldDuration));     // 页面持有时间
                eventParams.addProperty("ext", extParams.toString());
                LogUtil.i("onEvent, eventId:$10018【Activity页面持有时间】, PAGE_ID:" + pageid + ", PAGE_HOLDTIME:" + pageHoldDuration + "ms");
                // 写入sp
                SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);

                //记录页面切换之前的页面名
                Constant.FROMPAGENAME = activity.getClass().getSimpleName();
            }

            /**
             * 控制后台，只最后一个关闭的activity触发
             */
            @Override
            public void onActivityStopped(@NonNull Activity activity)
            {

                // The count is clamped at 0, so a stop whose matching start was never counted
                // cannot push it negative.
                activityCount -= 1;
                if (activityCount < 0)
                {
                    activityCount = 0;
                }
                // 如果是最后一个activity，记录app切到后台
                if (activityCount == 0)
                {
                    // Last started activity stopped: event $10005 records appHoldTime as now minus
                    // Constant.APPFOCUSTIME.
                    isForeground = false;
                    // 记录app切到后台的事件
                    JsonObject eventParams = new JsonObject();
                    eventParams.addProperty("eventID", "$10005");
                    eventParams.addProperty("pageID", activity.getClass().getSimpleName());
                    CommonInfoUtil.addCommonsParam(eventParams);

                    JsonObject extParams = new JsonObject();
                    String apphodetime = String.valueOf(System.currentTimeMillis() - Constant.APPFOCUSTIME);
                    extParams.addProperty("appHoldTime", apphodetime);
                    eventParams.addProperty("ext", extParams.toString());
                    LogUtil.i("onEvent, eventId:appHoldTime【APP前台时间】, PAGE_ID:" + activity.getClass().getSimpleName() + ", APP_HOLD_TIME:" + apphodetime);
                    // 写入sp
                    SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);

                    // app切换到后台，触发一次上传
                    LogUtil.i("页面切换，触发上传");
                    // Uploads once on going to the background, then ends the 60 s loop. The next
                    // onActivityStarted at count 0 restarts the loop.
                    UploadLog.uploadLogHandler();
                    // 关闭自动上传
                    stopAutoUploadLog();
                }


            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
            {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity)
            {

            }
        });
    }

    // 捕获并记录崩溃时的日志信息
    public static void catchCrashLog(Context context)
    {
        // 获取默认的异常处理器
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 捕获未捕获异常
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            // Replaces the process-wide default handler and keeps the previous one in
            // defaultUncaughtExceptionHandler. The crash is logged and uploaded, and then control
            // is passed on to that previous handler.
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                // The crash text is the formatted time, ":", a newline, the exception message, a
                // newline, and then the full stack trace.
                long timeMillis = System.currentTimeMillis();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String time = simpleDateFormat.format(new Date(timeMillis));
                StringBuilder sb = new StringBuilder(time);
                sb.append(":");
                sb.append("\n");
                sb.append(e.getMessage());
                sb.append("\n");

                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                // 打印异常信息
                e.printStackTrace(printWriter);
                sb.append(stringWriter.toString());
                String crashInfo = sb.toString();

                // 记录到sp中
                JsonObject eventParams = new JsonObject();
                CommonInfoUtil.addCommonsParam(eventParams);
                eventParams.addProperty("eventID", "$10008");
                eventParams.addProperty("pageID", "null");

                JsonObject extParams = new JsonObject();
                extParams.addProperty("crashInfo", crashInfo);
                // appHoldTime here is the time since the current foreground period began, measured
                // the same way as in the background event.
                String holdTime = String.valueOf(System.currentTimeMillis() - Constant.APPFOCUSTIME);
                extParams.addProperty("appHoldTime", holdTime);
                eventParams.addProperty("ext", extParams.toString());
                LogUtil.i("onEvent, eventId:$10008【APP崩溃】, CRASHINFO:" + crashInfo);
                // The record is written before the upload call, so the upload can include it. The
                // call to the previous handler comes last, so the app's usual crash behaviour
                // follows.
                SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
                // 触发一次上传
                LogUtil.i("发生Crash，触发上传");
                UploadLog.uploadLogHandler();

                // 执行默认的异常处理器
                defaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        });
    }

    /**
     * app启动时记录的首条日志信息
     *
     * @param context
     */
    public static void recordAppStartLog(Context context)
    {
        // First event of a launch, $10017. It uses the full common-parameter set rather than the
        // short one, and its ext is an empty object serialized as "{}".
        JsonObject eventParams = new JsonObject();
        // 记录全量通用信息
        CommonInfoUtil.addFullCommonsParam(eventParams);
        eventParams.addProperty("eventID", "$10017");
        // pageID is the simple class name of the context passed in, which is the Application
        // subclass when initSDK receives the application.
        eventParams.addProperty("pageID", context.getClass().getSimpleName());

        JsonObject extParams = new JsonObject();
        eventParams.addProperty("ext", extParams.toString());
        LogUtil.i("onEvent, eventId:$10017【APP启动/SDK初始化】, PAGE_ID:" + context.getClass().getSimpleName());
        //写入eventtime做唯一键
        SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
    }

    /**
     * PAD 初始化
     *
     * @param context
     */
    public static void initPAD(Context context, String appId, String appKEY)
    {
        // Environment flags are set before SkyEyeTracker.init, so the init call sees them. initSDK
        // passes "" as appKEY, so a non-empty appId leads to init(context, appId, "").
        initPADEnv();
        if (!TextUtils.isEmpty(appId))
        {
            SkyEyeTracker.init(context, appId, appKEY);
        } else
        {
            SkyEyeTracker.init(context);
        }
    }

    /**
     * 初始化PAD环境参数
     */
    private static void initPADEnv()
    {
        // The test and log switches are copied from TraceLog, and MAC_ON is always forced to
        // false.
        SkyEyeTracker.TEST_ON = TraceLog.PAD_TEST_ON;
        SkyEyeTracker.LOG_ON = TraceLog.PAD_LOG_ON;
        SkyEyeTracker.MAC_ON = false;
    }

    /**
     * 初始化轻量方案
     */
    public static void initSPHandler(Context context)
    {
        // Must run before any FastSharedPreferences.get call in this class.
        FastSharedPreferences.init(context);
    }

    /**
     * 获取一次定位
     */
    public static void getlocation(Context context)
    {
        // When showLocation returns null, nothing is written, and any longi and lati stored
        // earlier remain in "commons_param".
        LocationUtils locationUtils = LocationUtils.getInstance(context);
        Location locationinfo = locationUtils.showLocation();
        if (locationinfo != null)
        {
            String result = "纬度：" + locationinfo.getLatitude() + "经度：" + locationinfo.getLongitude();
            FastSharedPreferences commons_param = FastSharedPreferences.get("commons_param");
            // Longitude and latitude are stored as decimal strings, each in its own applied edit.
            commons_param.edit().putString("longi", String.valueOf(locationinfo.getLongitude())).apply();
            commons_param.edit().putString("lati", String.valueOf(locationinfo.getLatitude())).apply();
        }
    }

    /**
     * 初始化公参，
     *
     * @param context
     * @param appid   app id passed by api, or null to use the one configured in manifest
     */
    public static void initCommonsParams(Context context, String appid, String key)
    {
        // The three-argument CommonBean is used only when both values are non-empty. Otherwise the
        // appid and key are dropped and the single-argument constructor runs.
        if (isAppIdAndKeyConfigedByApi(appid, key))
        {
            new CommonBean(context, appid, key);
        }
        else
        {
            initCommonsParams(context);
        }
    }

    /**
     * 初始化公参，
     *
     * @param context
     */
    public static void initCommonsParams(Context context)
    {
        new CommonBean(context);
    }

    /**
     * Always uses the three-argument constructor, with no empty-value check.
     */
    public static void initCommonsParams_qr(Context context, String appid, String appKey)
    {
        new CommonBean(context, appid, appKey);
    }

    /**
     * 注册网络变化广播
     *
     * @param context
     */
    public static void registerBroadcast(Context context)
    {
        // Listens for Wi-Fi network state, Wi-Fi enable state and connectivity changes.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        WifiReceiver wifiReceiver = new WifiReceiver();
        // Each call registers a new WifiReceiver, so calling this twice gives two live receivers
        // for the same actions.
        context.registerReceiver(wifiReceiver, intentFilter);
    }

    /**
     * 注册Fragment生命周期回调，仅对FragmentActivity生效
     *
     * @param activity
     */
    public static void registerFragmentLifeCycle(Activity activity)
    {
        // initSDK does not call this, so it must be called for each activity that should be
        // tracked. Activities that are not FragmentActivity are ignored without any error.
        if (!(activity instanceof FragmentActivity))
        {
            return;
        }
        FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        if (supportFragmentManager == null)
        {
            return;
        }
        // The final true makes the callbacks recursive, so fragments nested inside fragments are
        // reported too.
        supportFragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks()
        {
            /**
             * 当Fragment的onAttach()方法被调用前执行
             */
            @Override
            public void onFragmentPreAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context)
            {
                super.onFragmentPreAttached(fm, f, context);
                sendLog(f, "onFragmentPreAttached");
            }

            /**
             * 当Fragment的onAttach()方法被调用以后执行
             */
            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context)
            {
                super.onFragmentAttached(fm, f, context);
                sendLog(f, "onFragmentAttached");
            }

            /**
             * 当Fragment的onCreate被调用时执行
             */
            @Override
            public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState)
            {
                super.onFragmentCreated(fm, f, savedInstanceState);
                sendLog(f, "onFragmentCreated");
            }

            /**
             * 当Fragment的onActivityCreated被调用时执行
             */
            @Override
            public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState)
            {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
                sendLog(f, "onFragmentActivityCreated");
            }

            /**
             * 当Fragment的onCreateView执行完以后调用
             */
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState)
            {
                super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                sendLog(f, "onFragmentViewCreated");
            }

            /**
             * 当Fragment的onStart被调用时执行
             */
            @Override
            public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentStarted(fm, f);
                sendLog(f, "onFragmentStarted");
            }

            /**
             * 当Fragment的onResume被调用时执行
             */
            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentResumed(fm, f);
                sendLog(f, "onFragmentResumed");
                // 记录开始停留时间
                String fragmentName = f.getClass().getSimpleName();
                // Uses the same map and simple-name keys as activities, so a fragment and an
                // activity with the same simple name overwrite each other's entry.
                Constant.pageHoldDurationMap.put(fragmentName, System.currentTimeMillis());
            }

            /**
             * 当Fragment的onPause被调用时执行
             */
            @Override
            public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentPaused(fm, f);
                sendLog(f, "onFragmentPaused");

                String fragmentName = f.getClass().getSimpleName();
                Long resumeTime = Constant.pageHoldDurationMap.get(fragmentName);
                // Falls back to Constant.APPFOCUSTIME when no resume time was recorded, in the
                // same way as the activity pause path.
                long pageHoldDuration = System.currentTimeMillis() - (resumeTime != null ? resumeTime : Constant.APPFOCUSTIME);

                // 记录 fragment 的页面停留时间
                JsonObject eventParams = new JsonObject();
                eventParams.addProperty("eventID", "$10018");
                // pageID joins the host activity and the fragment, for example
                // "MainActivity-->HomeFragment". The activity is the one captured when this method
                // registered the callbacks.
                eventParams.addProperty("pageID", activity.getClass().getSimpleName() + "-->" + fragmentName);
                CommonInfoUtil.addCommonsParam(eventParams);

                JsonObject extParams = new JsonObject();
                extParams.addProperty("pageHoldTime", String.valueOf(pageHoldDuration));     // 页面持有时间
                eventParams.addProperty("ext", extParams.toString());
                LogUtil.i("onEvent, eventId:$10018【Fragment页面持有时间】, PAGE_ID:" + activity.getClass().getSimpleName() + "-->" + fragmentName + ", PAGE_HOLDTIME" + pageHoldDuration + "ms");
                // 写入sp
                SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);

                //记录页面切换之前的页面名
                Constant.FROMPAGENAME = f.getClass().getSimpleName();
            }

            /**
             * 当Fragment的onStop被调用时执行
             */
            @Override
            public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentStopped(fm, f);
                sendLog(f, "onFragmentStopped");
            }

            /**
             * 当Fragment的onSaveInstanceState被调用时执行
             */
            @Override
            public void onFragmentSaveInstanceState(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Bundle outState)
            {
                super.onFragmentSaveInstanceState(fm, f, outState);
                sendLog(f, "onFragmentSaveInstanceState");
            }

            /**
             * 当Fragment的onDestroyView被调用时执行
             */
            @Override
            public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentViewDestroyed(fm, f);
                sendLog(f, "onFragmentViewDestroyed");
            }

            /**
             * 当Fragment的onDestroy被调用时执行
             */
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentDestroyed(fm, f);
                sendLog(f, "onFragmentDestroyed");
            }

            /**
             * 当Fragment的onDetach被调用时执行
             */
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentDetached(fm, f);
                sendLog(f, "onFragmentDetached");
            }
        }, true);
    }

    public static void sendLog(Fragment fragment, String method)
    {
    }

    /**
     * Set true when the started-activity count leaves 0 and false when it returns to 0. It is
     * public static, so other code may read or change it.
     */
    public static boolean isForeground;
    /**
     * Number of activities between onActivityStarted and onActivityStopped, never below 0. It is
     * public static and shared with all callbacks.
     */
    public static int activityCount;

    /**
     * Logs the log switch, the data server type, and the SkyEyeTracker log and server settings.
     */
    private static void logSDKInitStart()
    {
        LogUtil.i("SDK Init Start...");
        LogUtil.i("Log打开情况:" + (TraceLog.LOG_ON ? "打开" : "关闭"));
        LogUtil.i("数据上传服务器:" + getServerConfigString());
        LogUtil.i("天眼Log打开情况:" + (TraceLog.PAD_LOG_ON ? "打开" : "关闭"));
        LogUtil.i("天眼上传服务器:" + (TraceLog.PAD_TEST_ON ? "测试" : "生产"));
    }

    private static void logSDKInitFinish(boolean configed)
    {
        LogUtil.i("SDK Init Finished, appid in " + getConfigString(configed) + ":" + CommonBean.appid);
    }

    /**
     * Dev and test are matched explicitly, and any other ENV_TYPE value is reported as production.
     */
    private static String getServerConfigString()
    {
        if (TraceLog.ENV_TYPE.equals(TraceLog.ENV_TYPE_DEV))
        {
            return "开发服务器";
        }
        else if (TraceLog.ENV_TYPE.equals(TraceLog.ENV_TYPE_TEST))
        {
            return "测试服务器";
        }
        return "生产服务器";
    }

    /**
     * true maps to "manifest" and false to "api", matching the negated flag that initSDK passes
     * in.
     */
    private static String getConfigString(boolean configed)
    {
        return configed ? "manifest" : "api";
    }

    /**
     * Delegates each hostname check to the platform default HttpsURLConnection verifier and
     * returns its result unchanged.
     */
    public static class SafeHostnameVerifier implements HostnameVerifier
    {

        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * X509TrustManager whose server check adds a date-validity pass over each certificate before
     * delegating to the platform default trust manager. getAcceptedIssuers reports no issuers.
     */
    public static class SafeTrustManager implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            // Every failure is rethrown as a new CertificateException wrapping the cause,
            // including CertificateException from the checks inside.
            try
            {
                for (X509Certificate cert : chain)
                {
                    // Throws if any certificate in the chain is expired or not yet valid, before
                    // the chain check runs.
                    cert.checkValidity();
                }
                // 再交给系统默认的信任管理器校验证书链
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initializing with a null KeyStore makes the factory load the system default
                // trust store.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers())
                {
                    if (manager instanceof X509TrustManager)
                    {
                        ((X509TrustManager) manager).checkServerTrusted(chain, authType);
                        // Only the first X509TrustManager from the factory is used, and returning
                        // here skips the exception below.
                        return;
                    }
                }
                // Reached only when the factory yields no X509TrustManager. The catch below then
                // wraps this exception again.
                throw new CertificateException("No default X509TrustManager");
            }
            catch (Exception e)
            {
                throw new CertificateException(e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            // An empty array rather than null.
            return new X509Certificate[]{};
        }
    }
}
