/*
 * Callback contract for personal-information events. Page visit and page exit are keyed by user,
 * order, scene and page name. Grants of push and GPS permissions take the same keys except the
 * page name. Every callback also takes a map of extra parameters.
 */
package com.pingan.datalib;

import android.content.Context;

import java.util.Map;

public interface PersonalInfoLog {
    /**
     * 访客日志
     */
    public void onVisitEvent(Context context, String userId, String orderId, String sceneId, String pageName, Map<String, String> params);
    /**
     * 退客日志
     */
    public void onExitEvent(Context context,String userId,String orderId,String sceneId,String pageName,Map<String,String> params);
    /**
     * 开通访问推送权限
     */
    public void onOpenPushEvent(Context context,String userId,String orderId,String sceneId,Map<String,String> params);
    /**
     * 开通GPS定位权限
     */
    public void onGPSEvent(Context context,String userId,String orderId,String sceneId,Map<String,String> params);

}
