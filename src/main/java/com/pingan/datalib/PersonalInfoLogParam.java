/*
 * Mutable holder for the identifiers the PersonalInfoLog callbacks take: user, order, scene, page
 * name and a map of extras. Each setter returns this, so values chain, as in new
 * PersonalInfoLogParam().setUserId(u).setPageName(p). Any field not set stays null.
 */
package com.pingan.datalib;

import java.util.Map;

public class PersonalInfoLogParam {
    private String userId;      //用户ID
    private String orderId;     //订单ID
    private String sceneId;     //场景ID
    private String pageName;    //页面名
    private Map<String, String> mapExtra;   //客户自定义参数

    public String getUserId() {
        return userId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSceneId() {
        return sceneId;
    }

    public String getPageName() {
        return pageName;
    }

    public Map<String, String> getExtra() {
        return mapExtra;
    }


    public PersonalInfoLogParam setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public PersonalInfoLogParam setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public PersonalInfoLogParam setSceneId(String sceneId) {
        this.sceneId = sceneId;
        return this;
    }

    public PersonalInfoLogParam setPageName(String pageName) {
        this.pageName = pageName;
        return this;
    }

    /**
     * Stores the caller's map reference itself, so later changes to that map show through
     * getExtra.
     */
    public PersonalInfoLogParam setExtra(Map<String, String> params) {
        this.mapExtra = params;
        return this;
    }
}
