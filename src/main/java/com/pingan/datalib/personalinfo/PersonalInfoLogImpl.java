/*
 * Logs four personal-info events (GPS, push permission, page visit and page exit). Each builds a
 * JsonObject from device info and caller fields and passes its JSON text to TraceLog.saveData
 * under the matching event id. A non-empty userId is also stored in CommonBean first. Visit and
 * exit are paired through an in-memory map of page start times: onVisitEvent records the time, and
 * onExitEvent reads it to compute the hold time and then removes it.
 */
package com.pingan.datalib.personalinfo;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.pingan.datalib.PersonalInfoLog;
import com.pingan.datalib.PersonalInfoLogParam;
import com.pingan.datalib.cominfo.CommonBean;
import com.pingan.datalib.customlog.TraceLog;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class PersonalInfoLogImpl implements PersonalInfoLog {

    /**
     * Maps a page key to its visit time in milliseconds; the key is the page name, or
     * context.toString() when the name is empty. The plain HashMap has no synchronisation, and
     * only onExitEvent removes entries.
     */
    private Map<String, Long> mMapVisitTime = new HashMap<>();

    @Override
    public void onGPSEvent(Context context, String userId, String orderId, String sceneId, Map<String, String> extra) {
        // An empty userId leaves the user id already held by CommonBean unchanged.
        if (!TextUtils.isEmpty(userId)) {
            CommonBean.setUser_id(userId);
        }
        // userId is carried on param, but fillExtraInfo writes only the order id, scene id and
        // extras to the JSON.
        PersonalInfoLogParam param = new PersonalInfoLogParam();
        param.setUserId(userId).setOrderId(orderId).setSceneId(sceneId).setExtra(extra);

        JsonObject eventParams = new JsonObject();
        // Device info goes in first, so caller extras with the same keys override it.
        PersonalInfoExtHelper.fillDeviceExtraInfo(context, eventParams);
        PersonalInfoExtHelper.fillExtraInfo(param, eventParams);
        TraceLog.saveData(Constant.EVENT_ID_GPS, null, eventParams.toString());
    }

    @Override
    public void onOpenPushEvent(Context context, String userId, String orderId, String sceneId,  Map<String, String> extra) {
        if (!TextUtils.isEmpty(userId)) {
            CommonBean.setUser_id(userId);
        }
        PersonalInfoLogParam param = new PersonalInfoLogParam();
        param.setUserId(userId).setOrderId(orderId).setSceneId(sceneId).setExtra(extra);

        JsonObject eventParams = new JsonObject();
        PersonalInfoExtHelper.fillDeviceExtraInfo(context, eventParams);
        PersonalInfoExtHelper.fillExtraInfo(param, eventParams);

        boolean enabled = isNotificationEnabled(context);
        // Written after the extras, so this wins over any extra that is also named "openPush".
        eventParams.addProperty(Constant.KEY_OPEN_PUSH, enabled ? "1" : "0");
        TraceLog.saveData(Constant.EVENT_ID_PUSH, null, eventParams.toString());
    }

    @Override
    public void onVisitEvent(Context context, String userId, String orderId, String sceneId, String pageName, Map<String, String> extra) {
        if (!TextUtils.isEmpty(userId)) {
            CommonBean.setUser_id(userId);
        }
        PersonalInfoLogParam param = new PersonalInfoLogParam();
        param.setUserId(userId).setOrderId(orderId).setSceneId(sceneId).setExtra(extra).setPageName(pageName);

        JsonObject eventParams = new JsonObject();
        PersonalInfoExtHelper.fillDeviceExtraInfo(context, eventParams);
        PersonalInfoExtHelper.fillExtraInfo(param, eventParams);
        // Added after the extras, so it replaces an extra with the same key.
        eventParams.addProperty(Constant.KEY_PAGE_NAME, param.getPageName());
        TraceLog.saveData(Constant.EVENT_ID_VISIT, null, eventParams.toString());

        //保存访问页时间
        String curPageName = TextUtils.isEmpty(pageName) ? context.toString() : pageName;
        // A second visit to the same page before its exit overwrites the earlier start time.
        mMapVisitTime.put(curPageName, System.currentTimeMillis());
    }

    @Override
    public void onExitEvent(Context context, String userId, String orderId, String sceneId, String pageName, Map<String, String> extra) {
        if (!TextUtils.isEmpty(userId)) {
            CommonBean.setUser_id(userId);
        }
        PersonalInfoLogParam param = new PersonalInfoLogParam();
        param.setUserId(userId).setOrderId(orderId).setSceneId(sceneId).setExtra(extra).setPageName(pageName);

        JsonObject eventParams = new JsonObject();
        PersonalInfoExtHelper.fillDeviceExtraInfo(context, eventParams);
        PersonalInfoExtHelper.fillExtraInfo(param, eventParams);
        eventParams.addProperty(Constant.KEY_PAGE_NAME, param.getPageName());

        // Uses the same fallback key as onVisitEvent. With an empty name, the same Context object
        // must be passed for the lookup to match.
        String curPageName = TextUtils.isEmpty(pageName) ? context.toString() : pageName;
        // For example, a visit at 1000 ms and an exit at 4500 ms give 3500. With no recorded visit
        // the result is -1.
        long holdTime = getPageHoldTime(curPageName);
        eventParams.addProperty(Constant.KEY_PAGE_HOLD_TIME, holdTime);

        TraceLog.saveData(Constant.EVENT_ID_EXIT, null, eventParams.toString());

        // Removed after logging, so a second exit without a new visit reports -1.
        mMapVisitTime.remove(curPageName);
    }

    private long getPageHoldTime(String pageName) {
        Long time = mMapVisitTime.get(pageName);
        long curMilliSecond = System.currentTimeMillis();
        // -1 marks a missing start time, not a real duration.
        return time == null ? -1 :  (curMilliSecond - time);
    }

    /**
     * Reported as "1" or "0" under openPush, reflecting the app's system-level notification
     * setting.
     */
    private boolean isNotificationEnabled(Context context) {
        /**
         * 使用 NotificationManagerCompat 判断
         */
        return NotificationManagerCompat.from(context).areNotificationsEnabled();


    }
}
