package com.pingan.datalib.cominfo;

import com.pingan.datalib.EventParams;
import com.pingan.datalib.sec.AES;
import com.pingan.datalib.util.AppUtil;
import com.pingan.datalib.util.Constant;
import com.pingan.datalib.util.LogUtil;

public class CommonInfoUtil {

    /**
     * Values are read from the static CommonBean fields at call time, so each call reflects their
     * state at that moment.
     */
    public static void addCommonsParam(EventParams params) {
        params.put("appID", CommonBean.appid);
        params.put("chanID", CommonBean.chanid);
        params.put("sdkType", "Android");
        params.put("vCode", CommonBean.app_version_code);
        params.put("vName", CommonBean.app_version_name);
        params.put("userAcc", CommonBean.user_id);
        params.put("lang", CommonBean.language);
        params.put("lati", CommonBean.latitude);
        params.put("longi", CommonBean.longitude);
        params.put("dpi", CommonBean.screen_dpi);
        params.put("netModel", CommonBean.network_type);
        params.put("model", CommonBean.model);
        params.put("manuf", CommonBean.manufacturer);
        params.put("os", CommonBean.os);
        params.put("osVer", CommonBean.os_version);
        // The timestamp is taken when the parameters are built, not when they are sent.
        params.put("ts", AppUtil.getTs());
        params.put("sdkVer", "1.2.12");
        params.put("fromPageId", Constant.FROMPAGENAME);
    }

    public static void addFullCommonsParam(EventParams params) {
        // The shared fields go in first; the device identifiers are added only on this full
        // variant.
        addCommonsParam(params);
        params.put("deviceID", CommonBean.device_id);
        params.put("imei", CommonBean.imei);
        params.put("mac", CommonBean.macaddress);
        params.put("androidID", CommonBean.androidid);
    }

    // Encrypts the device id with the app key; returns "" when encryption fails
    public static String getCommentParam() {
        EventParams params = new EventParams();
        params.put("did", CommonBean.device_id);
        String cValue = "";
        // On failure the error is only logged, so callers get "" rather than an exception.
        try {
            cValue = AES.encode(CommonBean.appkey, params.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("comment 参数，加密失败：" + e.getMessage());
        }
        return cValue;
    }

}
