/*
 * String keys for the JSON event fields, and the event ids under which the personal-info logger
 * saves each record.
 */
package com.pingan.datalib.personalinfo;

public class Constant {
    public final static String KEY_PAGE_NAME = "pageName";
    public final static String KEY_OPEN_PUSH = "openPush";
    public final static String KEY_PAGE_HOLD_TIME = "pageHoldTime";
    /**
     * The value is the string "1" or "0", as written by PersonalInfoExtHelper.
     */
    public final static String KEY_ROOT = "root";
    public final static String KEY_BATTERY_LEVEL = "batteryLevel";
    public final static String KEY_WIFI_SSID = "wifiSsid";
    public final static String KEY_ORDER_ID = "orderId";
    public final static String KEY_SCENE_ID = "sceneId";
    public final static String KEY_OPERATOR = "operator";

    /**
     * 事件名称
     */
    public final static String EVENT_ID_EXIT = "exit";
    public final static String EVENT_ID_GPS = "gps";
    public final static String EVENT_ID_PUSH = "openPush"; //和KEY_OPEN_PUSH 一致
    public final static String EVENT_ID_VISIT = "visit";
}
