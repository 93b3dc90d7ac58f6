/*
 * Static entry point for app analytics, in three paths: forward calls to SkyEyeTracker, store
 * local JSON event records, or hand GPS, push, visit and exit events to one lazily created
 * PersonalInfoLog. Most methods return early unless Constant.isSDKInit is true. Forwarding to
 * SkyEyeTracker also needs the isPadOpen property to parse true, but the onEvent overloads store
 * their local record whether or not that switch is on. Local records merge CommonInfoUtil's common
 * fields with eventID, pageID and an ext string, and are written through SharepreferencedUtil
 * under a key from AppUtil.getSystemTime(). The public static flags are shared mutable state, and
 * isdebug overwrites two of them.
 */
package com.pingan.datalib.customlog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pingan.datalib.PersonalInfoLog;
import com.google.gson.JsonObject;
import com.pingan.datalib.cominfo.CommonBean;
import com.pingan.datalib.cominfo.CommonInfoUtil;
import com.pingan.datalib.personalinfo.PersonalInfoLogImpl;
import com.pingan.datalib.util.AppUtil;
import com.pingan.datalib.util.Constant;
import com.pingan.datalib.util.LogUtil;
import com.pingan.datalib.util.SharepreferencedUtil;
import com.pingan.pad.skyeye.data.SkyEyeTracker;

import java.util.Iterator;
import java.util.Map;

public class TraceLog {

    public static String ENV_TYPE_DEV = "00";       //开发环境环境:localhost
    public static String ENV_TYPE_TEST = "01";      //测试环境
    public static String ENV_TYPE_PRO = "11";       //线上环境
    /**
     * Set only by isdebug, which keeps it equal to SkyEyeTracker.TEST_ON; assigning either one
     * directly breaks that pairing.
     */
    public static boolean PAD_TEST_ON = false;      //是否打开天眼的调试模式
    public static boolean LOG_ON = false;           //app是否打开日志
    public static boolean PAD_LOG_ON = false;       //是否打开天眼的日志
    /**
     * Starts as the production code; isdebug replaces it with whatever string it is given, without
     * checking it against the three constants above.
     */
    public static String ENV_TYPE = ENV_TYPE_PRO;  //环境变量

    /**
     * Created on the first call to getCommonInfoLogImpl and shared by every later GPS, push, visit
     * and exit call.
     */
    private static PersonalInfoLog sPersonalInfoLogImpl;

    /**
     * Builds the PersonalInfoLogImpl on first use and returns the same instance on every later
     * call.
     */
    private static PersonalInfoLog getCommonInfoLogImpl() {
        if (sPersonalInfoLogImpl == null) {
            sPersonalInfoLogImpl = new PersonalInfoLogImpl();
        }
        return sPersonalInfoLogImpl;
    }

    /**
     * 存储日志
     *
     * @param actionType 用户事件
     * @param pageID     页面标识
     * @param ext        扩展字段
     */
    public static void saveData(String actionType, String pageID, String ext) {
        // No isSDKInit or SkyEye switch check is made, so a record is stored whenever this is
        // called.
        JsonObject eventParams = new JsonObject();
        CommonInfoUtil.addCommonsParam(eventParams);
        eventParams.addProperty("eventID", actionType);
        // An empty or null pageID is stored as the four-letter string "null", not JSON null; for
        // example saveData("click", "", null) stores pageID "null" and ext "{}".
        eventParams.addProperty("pageID", TextUtils.isEmpty(pageID) ? "null" : pageID);
        // ext is added as a string property, so JSON passed here is kept as escaped text inside
        // the record, the same shape the onEvent overloads produce.
        eventParams.addProperty("ext", !TextUtils.isEmpty(ext) ? ext : "{}");

        LogUtil.i("onEvent, eventId:" + actionType + ", pageId:" + pageID + ", ext:" + ext);
        SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
    }

    /**
     * 日志调试模式
     * 天眼包含测试环境和生产环境
     *
     * @param isDeBug true:开启天眼日志和天眼测试环境(log日志开关不生效)  false:关闭天眼测试环境和天眼日志
     * @param envType //环境变量 {@link TraceLog#ENV_TYPE_DEV,com.pingan.datalib.customlog.TraceLog#ENV_TYPE_TEST,com.pingan.datalib.customlog.TraceLog#ENV_TYPE_PRO}
     */
    public static void isdebug(boolean isDeBug, String envType) {
        // Only the SkyEye test flags follow isDeBug; LOG_ON and PAD_LOG_ON keep their current
        // values.
        if (isDeBug) {
            PAD_TEST_ON = true;
            SkyEyeTracker.TEST_ON = true;
        } else {
            PAD_TEST_ON = false;
            SkyEyeTracker.TEST_ON = false;
        }
        // envType is stored as given, even null, whether debug is on or off.
        ENV_TYPE = envType;
    }

    /**
     * 记录事件
     *
     * @param context 上下文
     * @param action  事件标识
     */
    public static void onEvent(Context context, String action) {
        // Before SDK init the event is dropped with no log line and no stored record.
        if (!Constant.isSDKInit) return;
        // Only the SkyEye forwarding depends on this switch, and the property is read again on
        // every call; the local record below is written either way.
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen()))
            SkyEyeTracker.onEvent(context, action);

        // pageID is the runtime class's simple name, so an activity of class LoginActivity gives
        // "LoginActivity".
        String pageId = context.getClass().getSimpleName();

        JsonObject eventParams = new JsonObject();
        // Common fields go in first, so the pageID and eventID added after them replace any
        // same-named keys, because Gson's addProperty overwrites an existing member.
        CommonInfoUtil.addCommonsParam(eventParams);
        eventParams.addProperty("pageID", pageId);
        eventParams.addProperty("eventID", action);
        JsonObject subParams = new JsonObject();
        // ext holds an empty JsonObject in string form, so it has the same shape as the labelled
        // overloads.
        eventParams.addProperty("ext", subParams.toString());

        LogUtil.i("onEvent, eventId:" + action + ", eventLabel:" + "");
        SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
    }

    /**
     * 记录事件
     *
     * @param context    上下文
     * @param action     事件标识
     * @param eventLabel 事件标签
     */
    public static void onEvent(Context context, String action, String eventLabel) {
        if (!Constant.isSDKInit) return;
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen()))
            SkyEyeTracker.onEvent(context, action, eventLabel);

        String pageId = context.getClass().getSimpleName();

        JsonObject eventParams = new JsonObject();
        CommonInfoUtil.addCommonsParam(eventParams);
        eventParams.addProperty("pageID", pageId);
        eventParams.addProperty("eventID", action);
        JsonObject subParams = new JsonObject();
        // With eventLabel "share", ext is stored as the string {"logLabel":"share"}.
        subParams.addProperty("logLabel", eventLabel);
        eventParams.addProperty("ext", subParams.toString());


        LogUtil.i("onEvent, eventId:" + action + ", eventLabel:" + eventLabel);
        SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
    }

    /**
     * 记录事件
     *
     * @param context    上下文
     * @param action     事件标识
     * @param eventLabel 事件标签
     * @param attributes 扩展字段
     */
    public static void onEvent(Context context, String action, String eventLabel, Map attributes) {
        if (!Constant.isSDKInit) return;
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen()))
            SkyEyeTracker.onEvent(context, action, eventLabel, attributes);

        String pageId = context.getClass().getSimpleName();

        JsonObject eventParams = new JsonObject();
        CommonInfoUtil.addCommonsParam(eventParams);
        eventParams.addProperty("pageID", pageId);
        eventParams.addProperty("eventID", action);
        JsonObject subParams = new JsonObject();
        // logLabel is set before the loop, so an attribute whose key is logLabel replaces the
        // label.
        subParams.addProperty("logLabel", eventLabel);
        // attributes must be non-null even when the SkyEye switch is off, because the local record
        // is always built; entries are added in the map's own iteration order.
        Iterator iterator = attributes.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            // Each key must be a String or the cast throws ClassCastException; values are
            // converted with String.valueOf, so an attribute count=3 becomes "count":"3" and a
            // null value becomes the string "null".
            subParams.addProperty((String) key, String.valueOf(attributes.get(key)));
        }

        eventParams.addProperty("ext", subParams.toString());

        LogUtil.i("onEvent, eventId:" + action + ", eventLabel:" + eventLabel + ", with map value");
        SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
    }

    public static String getDeviceId(Context context) {
        // Before init this returns a single space, not null or an empty string.
        if (!Constant.isSDKInit) return " ";
        return AppUtil.getDeviceId(context);
    }

    /**
     * 跟踪打开页面
     *
     * @param activity 当前页面
     */
    public static void onResume(Activity activity) {
        if (!Constant.isSDKInit) return;
        // Unlike onEvent, nothing is stored locally here; with the switch off the call only writes
        // a log line.
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen())) {
            LogUtil.i("onResume, activity:" + activity.toString());
            SkyEyeTracker.onResume(activity);
        } else {
            LogUtil.i("onResume fail, \u5929\u773c\u5f00\u5173\u672a\u6253\u5f00, activity:" + activity.toString());
        }
    }

    /**
     * 跟踪打开页面
     *
     * @param activity 当前页面
     */
    public static void onResume(Activity activity, String pageName, String pageTitle) {
        if (!Constant.isSDKInit) return;
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen())) {
            LogUtil.i("onResume2, activity:" + activity.toString());
            SkyEyeTracker.onResume(activity);
        } else {
            LogUtil.i("onResume2 fail, \u5929\u773c\u5f00\u5173\u672a\u6253\u5f00, activity:" + activity.toString());
        }
    }

    /**
     * 跟踪页面关闭
     *
     * @param activity 上下文
     */
    public static void onPause(Activity activity) {
        if (!Constant.isSDKInit) return;
        // Gated the same way as onResume, with SDK init first and then the SkyEye switch.
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen())) {
            LogUtil.i("onPause, activity:" + activity.toString());
            SkyEyeTracker.onPause(activity);
        } else {
            LogUtil.i("onPause fail, \u5929\u773c\u5f00\u5173\u672a\u6253\u5f00, activity:" + activity.toString());
        }
    }

    /**
     * 跟踪页面启动
     *
     * @param context  上下文对象，可传Activity或Fragment
     * @param pageName 自定义页面名称，会在报表中保存
     */
    public static void onPageStart(Context context, String pageName) {
        if (!Constant.isSDKInit) return;
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen())) {
            LogUtil.i("onPageStart, activity:" + pageName);
            // This class keeps no record of page start or end; the call reaches SkyEyeTracker or
            // nothing.
            SkyEyeTracker.onPageStart(context, pageName);
        } else {
            LogUtil.i("onPageStart fail, \u5929\u773c\u5f00\u5173\u672a\u6253\u5f00, activity:" + pageName);
        }
    }

    public static void onPageStart(Context context, String pageName, Map<String, Object> extend) {
        if (!Constant.isSDKInit) return;
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen())) {
            LogUtil.i("onPageStart, activity:" + pageName);
            // extend is passed straight to SkyEyeTracker alongside the page name.
            SkyEyeTracker.onPageStart(context, pageName, extend);
        } else {
            LogUtil.i("onPageStart fail, \u5929\u773c\u5f00\u5173\u672a\u6253\u5f00, activity:" + pageName);
        }
    }

    /**
     * 跟踪页面结束
     *
     * @param context  上下文对象，可传Activity或Fragment
     * @param pageName 自定义页面名称，会在报表中保存
     */
    public static void onPageEnd(Context context, String pageName) {
        if (!Constant.isSDKInit) return;
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen())) {
            LogUtil.i("onPageEnd, activity:" + pageName);
            SkyEyeTracker.onPageEnd(context, pageName);
        } else {
            LogUtil.i("onPageEnd fail, \u5929\u773c\u5f00\u5173\u672a\u6253\u5f00, activity:" + pageName);
        }
    }

    public static void onPageEnd(Context context, String pageName, Map<String, Object> extend) {
        if (!Constant.isSDKInit) return;
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen())) {
            LogUtil.i("onPageEnd, activity:" + pageName);
            // Same gating as the other page calls; with the switch off extend is not passed on
            // anywhere.
            SkyEyeTracker.onPageEnd(context, pageName, extend);
        } else {
            LogUtil.i("onPageEnd fail, \u5929\u773c\u5f00\u5173\u672a\u6253\u5f00, activity:" + pageName);
        }
    }

    /**
     * 设置自定义键值对（存储的KEY）
     *
     * @param key   自定义key
     * @param value 下次访问时会携带上次访问的value值
     */
    public static void setGlobalKV(String key, Object value) {
        if (!Constant.isSDKInit) return;
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen())) {
            // Only the key is logged, never the value.
            SkyEyeTracker.setGlobalKV(key, value);
            LogUtil.i("setGlobalKV, key:" + key);
        } else {
            LogUtil.i("setGlobalKV failed, key:" + key + ", " + "\u5929\u773c\u5f00\u5173\u672a\u6253\u5f00");
        }
    }

    /**
     * 去除自定义键值对，被去除后本次日志不会有任何变化，下次访问时不会再携带此键
     *
     * @param key 键值对的主键
     */
    public static void removeGlobalKV(String key) {
        if (!Constant.isSDKInit) return;
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsPadOpen())) {
            // With the switch off the key is left in place and only a failure line is logged.
            SkyEyeTracker.removeGlobalKV(key);
            LogUtil.i("removeGlobalKV, key:" + key);
        } else {
            LogUtil.i("removeGlobalKV failed, key:" + key + ", " + "\u5929\u773c\u5f00\u5173\u672a\u6253\u5f00");
        }
    }

    /**
     * 设置用户ID
     */
    public static void setUserAccount(String userAccount) {
        if (!Constant.isSDKInit) return;
        // The user id is set on CommonBean before the record is built; this path ignores the
        // SkyEye switch and writes a local record only.
        CommonBean.setUser_id(userAccount);
        LogUtil.i("setUserAccount:" + userAccount);
        JsonObject params = new JsonObject();
        // eventID is added before the common fields, the reverse of onEvent, so a same-named key
        // from addCommonsParam would replace this fixed id.
        params.addProperty("eventID", "$10002");
        CommonInfoUtil.addCommonsParam(params);
        LogUtil.i("onEvent, eventId:" + "$10002\u3010\u7528\u6237\u767b\u5f55\uff0c\u8bbe\u7f6euseraccount\u3011" + ", userAccount:" + userAccount);
        // Unlike the onEvent records, this one has no pageID or ext field.
        SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), params);
    }

    ///////////////////////////////////////////////对外接口/////////////////////////////

    /**
     * GPS事件上传
     *
     * @param gps     经纬度
     */
    public static void onGPSEvent(Context context, Map<String, String> gps) {
        // Passes null for pageId, actionType and pageName and keeps only the gps map.
        onGPSEvent(context, null, null, null, gps);
    }

    public static void onGPSEvent(Context context, String pageId, String actionType, String pageName) {
        // Passes null for gps.
        onGPSEvent(context, pageId, actionType, pageName, null);
    }

    /**
     * GPS事件上传
     *
     * @param pageId     所在页面
     * @param gps        经纬度
     */
    public static void onGPSEvent(Context context, String pageId, String actionType,
                                  String pageName, Map<String, String> gps) {
        // Before init the call is logged and dropped, and the shared PersonalInfoLog is not
        // created.
        if (!Constant.isSDKInit) {
            LogUtil.i("\u8c03\u7528onGPSEvent\u5931\u8d25\uff0c \u56e0\u4e3aSDK\u672a\u521d\u59cb\u5316");
            return;
        }
        // Every argument, nulls included, is passed through unchanged.
        getCommonInfoLogImpl().onGPSEvent(context, pageId, actionType, pageName, gps);
    }

    /**
     * 通知栏打开事件
     *
     * @param push    push信息
     */
    public static void onOpenPushEvent(Context context, Map<String, String> push) {
        // Passes null for pageId, actionType and pageName and keeps only the push map.
        onOpenPushEvent(context, null, null, null, push);
    }

    public static void onOpenPushEvent(Context context, String pageId, String actionType, String pageName) {
        // Passes null for push.
        onOpenPushEvent(context, pageId, actionType, pageName, null);
    }

    /**
     * 通知栏打开事件
     *
     * @param pageId     所在页面
     * @param push       push信息
     */
    public static void onOpenPushEvent(Context context, String pageId, String actionType,
                                       String pageName, Map<String, String> push) {
        // Before init the call is logged and dropped without creating the PersonalInfoLog.
        if (!Constant.isSDKInit) {
            LogUtil.i("\u8c03\u7528onOpenPushEvent\u5931\u8d25\uff0c \u56e0\u4e3aSDK\u672a\u521d\u59cb\u5316");
            return;
        }
        getCommonInfoLogImpl().onOpenPushEvent(context, pageId, actionType, pageName, push);
    }

    /**
     * 进入页面事件
     *
     * @param customAttribute 自定义参数
     */
    public static void onVisitEvent(Context context, String pageId, Map<String, String> customAttribute) {
        onVisitEvent(context, null, null, null, pageId, customAttribute);
    }

    public static void onVisitEvent(Context context, String pageId, String actionType,
                                    String pageName, String customValue) {
        // Passes null for customAttributes.
        onVisitEvent(context, pageId, actionType, pageName, customValue, null);
    }

    /**
     * 进入页面事件
     *
     * @param pageId           所在页面
     * @param customValue      自定义参数
     * @param customAttributes 自定义参数
     */
    public static void onVisitEvent(Context context, String pageId, String actionType,
                                    String pageName, String customValue,
                                    Map<String, String> customAttributes) {
        // Same init guard as the GPS and push calls; nothing is stored locally here.
        if (!Constant.isSDKInit) {
            LogUtil.i("\u8c03\u7528onVisitEvent\u5931\u8d25\uff0c \u56e0\u4e3aSDK\u672a\u521d\u59cb\u5316");
            return;
        }
        getCommonInfoLogImpl().onVisitEvent(
                context, pageId, actionType, pageName, customValue, customAttributes);
    }

    /**
     * 退出页面事件
     *
     * @param customAttribute 自定义参数
     */
    public static void onExitEvent(Context context, String pageId, Map<String, String> customAttribute) {
        onExitEvent(context, null, null, null, pageId, customAttribute);
    }

    public static void onExitEvent(Context context, String pageId, String actionType,
                                   String pageName, String customValue) {
        // Passes null for customAttributes.
        onExitEvent(context, pageId, actionType, pageName, customValue, null);
    }

    /**
     * 退出页面事件
     *
     * @param pageId           所在页面
     * @param customValue      自定义参数
     * @param customAttributes 自定义参数
     */
    public static void onExitEvent(Context context, String pageId, String actionType,
                                   String pageName, String customValue,
                                   Map<String, String> customAttributes) {
        // Before init the exit event is logged and dropped.
        if (!Constant.isSDKInit) {
            LogUtil.i("\u8c03\u7528onExitEvent\u5931\u8d25\uff0c \u56e0\u4e3aSDK\u672a\u521d\u59cb\u5316");
            return;
        }
        getCommonInfoLogImpl().onExitEvent(context, pageId, actionType, pageName, customValue, customAttributes);
    }
}
