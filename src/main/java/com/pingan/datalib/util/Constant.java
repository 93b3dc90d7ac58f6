/*
 * Holds the library's shared constants and process-wide state as public static fields: payload key
 * strings, event codes, upload and config endpoints, storage keys, size and retry limits, and
 * mutable flags, counters and maps. Only literal defaults are set here, so context and
 * propertyBean stay null until some caller assigns them. The mutable fields carry no
 * synchronization of their own, so every reader and writer works on the one shared copy directly.
 */
package com.pingan.datalib.util;

import android.content.Context;

import com.pingan.datalib.property.PropertyBean;

import java.util.HashMap;

public class Constant {
    /**
     * 配置信息
     */
    public static final String EXT_EARA="ext";
    public static final String CRASHINFO="crashInfo";
    public static final String LOGLABEL="logLabel";
    public static final String CONFIGINFO="configinfo";

    /**
     * Null until assigned from outside this class; nothing here sets it.
     */
    public static Context context;

    /**
     * Starts false, and no code in this class changes it.
     */
    public static boolean isSDKInit = false;


    /**
     * 日志上传地址
     */
    public static final String TEST_URL = "https://collect-test.example/ddpDataCollectController/dataCollect";
    /**
     * Only the development upload endpoint is plain http; the test and production ones use https,
     * and no development config endpoint is defined to match it.
     */
    public static final String DEV_URL = "http://203.0.113.18:8101/ddpDataCollectController/dataCollect";
    public static final String PRO_URL = "https://collect.example/ddpDataCollectController/dataCollect";

    /**
     *  配置地址
     */
    public static final String TEST_PROPERTY_URL = "https://collect-test.example/ddpDataCollectController/appConfig";
    public static final String PRO_PROPERTY_URL = "https://collect.example/ddpDataCollectController/appConfig";


    /**
     * log最大存储条数
     */
    public static final int MAX_SAVE_LOGS = 200;
    public static final int LOG_MAXVALUE = 10;
    /**
     * 从文件中取出的日志内容
     */
    public static final String F_LOG_CONTENT = "log_content_basic";

    /**
     * 从文件中取出的日志数量的key
     */
    public static final String F_LOG_COUNT = "log_count";
    /**
     * A different string from F_LOG_COUNT, so the two name separate stored values.
     */
    public static final String LOG_COUNT_KEY = "log_count_key";


    /**
     * 发送log失败之后重新发送的次数
     */
    public static final int MAX_RETRY_TIMES = 6;

    /**
     * 是否正在上传标志位
     */
    public static boolean isUploading = false;


    /**
     * 上次发送log失败的时间
     */
    public static long FIRST_REQUEST_FAILED = 0;
    /**
     * Mutable despite the constant-style name, like FIRST_REQUEST_FAILED above; both start at 0,
     * while MAX_RETRY_TIMES is the fixed value 6.
     */
    public static int REQUEST_RETRY_TIMES = 0;




    /**
     * 埋点以及配置参数
     */

    public static PropertyBean propertyBean;

    /**
     * The string values, not the field names, are what get stored or sent, so changing a value
     * changes the data while renaming a field does not.
     */
    public static final String LATI = "lati";
    public static final String LONGI = "longi";
    public static final String USER_ACCOUNT = "userAcc";
    public static final String CHANNEL_ID = "chanID";
    public static final String IMEI = "imei";
    public static final String MAC_ADDRESS = "mac";

    public static final String LANGUAGE = "lang";
    public static final String APP_ID = "appID";
    public static final String ANDROID_ID = "androidID";

    public static final String SDK_VERSION = "sdkVer";
    public static final String OS_VERSION = "osVer";
    public static final String TIMESTAMP = "ts";
    public static final String MODEL = "model";
    public static final String MANUF = "manuf";
    public static final String SCREEN_DPI = "dpi";

    /**
     * 网络
     */
    public static final String NET_MODEL = "netModel";

    /**
     * Event codes are opaque strings starting with $, and every code in this class is distinct
     * from the others.
     */
    public static final String APP_START = "$10017";
    public static final String APP_CRASH = "$10008";
    public static final String SET_ACCOUNT = "$10002";


    /**
     * 设备系统
     */
    public static final String OS = "os";
    public static final String VERSION_CODE = "vCode";
    public static final String VERSION_NAME = "vName";
    /**
     * 设备ID
     */
    public static final String DEVICE_ID2 = "did";
    /**
     * DEVICE_ID2 and DEVICE_ID hold different strings, so they are two separate keys.
     */
    public static final String DEVICE_ID = "deviceID";

    /**
     * 事件ID
     */
    public static final String EVENT_ID = "eventID";
    /**
     * 页面ID
     */
    public static final String PAGE_ID = "pageID";


    /**
     * 统计时长
     */
    public static final long INTEVAL_DURATIONS = 10*1000 * 60;

    public static final String PAGE_START = "$10003";
    public static final String PAGE_END = "$10004";
    public static final String PAGE_HOLDDURATION = "$10018";
    public static final String CONFIG_REFRESH = "$10025";
    /**
     * The only event code here that is not $ followed by digits.
     */
    public static final String COMMON_ADDLOG = "$commonAddLog";

    /**
     * 埋点相关名字
     */
    public static final String F_COMMONS_PARAM = "commons_param";

    /**
     * fromPageId  page upload
     */
    public static final String FROM_PAGE_ID = "fromPageId";

    /**
     * pageHoldTime
     */
    public static final String PAGE_HOLDTIME = "pageHoldTime";

    /**
     * appHoldTime
     */
    public static final String APP_HOLD_TIME = "appHoldTime";

    public static final String APP_HOLD_DURATION = "$10005";



    /***
     * click_view_name
     */
    public static final String CLICK_VIEW_NAME = "click_view_name";
    public static final String CLICK_EVENT = "$10014";
    /**
     * Raw HashMaps with no type parameters, so any key or value type can be put in and every read
     * needs a cast.
     */
    public static HashMap mapPageId = new HashMap();
    public static HashMap mapEventId = new HashMap();
    /**
     * Starts as an empty string, not null.
     */
    public static String FROMPAGENAME= "";

    public static long APPFOCUSTIME = 0;

    /**
     * methodName
     */
    public static final String METHOD_NAME = "methodName";
    public static final String METHOD_SPENDTIME = "methodSpendTime";
    public static final String METHOD_EXECTIME = "$10012";
    public static final String SDK_TYPE = "sdkType";
    /**
     * A value, not a key name like SDK_TYPE above.
     */
    public static final String SDK_VERSION_VALUE = "1.2.12";



    /**
     * The only typed shared map, with String keys and Long values; final fixes the reference only,
     * so entries can still be added and removed.
     */
    public static final HashMap<String,Long> pageHoldDurationMap = new HashMap<>();

}
