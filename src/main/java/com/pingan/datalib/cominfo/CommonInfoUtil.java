/*
 * Builds request parameters from the static values held in CommonBean. addCommonsParam writes the
 * app, user, locale, location, screen, network and OS fields plus a fresh timestamp into a Gson
 * JsonObject. addFullCommonsParam writes that same set and then adds device identifiers.
 * getCommentParam wraps the device id in a small JSON object and AES-encodes it with the app key.
 */
package com.pingan.datalib.cominfo;

import com.google.gson.JsonObject;
import com.pingan.datalib.sec.AES;
import com.pingan.datalib.util.AppUtil;
import com.pingan.datalib.util.Constant;
import com.pingan.datalib.util.LogUtil;

public class CommonInfoUtil {

    /**
     * Each key is written with addProperty, which replaces any value the caller already put under
     * that key; sdkType and sdkVer are fixed literals, and ts is read at call time.
     */
    public static void addCommonsParam(JsonObject params) {
        params.addProperty("appID", CommonBean.appid);
        params.addProperty("chanID", CommonBean.chanid);
        params.addProperty("sdkType", "Android");
        params.addProperty("vCode", CommonBean.app_version_code);
        params.addProperty("vName", CommonBean.app_version_name);
        params.addProperty("userAcc", CommonBean.user_id);
        params.addProperty("lang", CommonBean.language);
        params.addProperty("lati", CommonBean.latitude);
        params.addProperty("longi", CommonBean.longitude);
        params.addProperty("dpi", CommonBean.screen_dpi);
        params.addProperty("netModel", CommonBean.network_type);
        params.addProperty("model", CommonBean.model);
        params.addProperty("manuf", CommonBean.manufacturer);
        params.addProperty("os", CommonBean.os);
        params.addProperty("osVer", CommonBean.os_version);
        params.addProperty("ts", AppUtil.getTs());
        params.addProperty("sdkVer", "1.2.12");
        params.addProperty("fromPageId", Constant.FROMPAGENAME);
    }

    public static void addFullCommonsParam(JsonObject params) {
        // The common set is written first and the identifiers after it, so both groups end up on
        // the same object.
        addCommonsParam(params);
        params.addProperty("deviceID", CommonBean.device_id);
        params.addProperty("imei", CommonBean.imei);
        params.addProperty("mac", CommonBean.macaddress);
        params.addProperty("androidID", CommonBean.androidid);
    }

    // Encrypts the device id with the app key; returns "" when encryption fails
    public static String getCommentParam() {
        JsonObject params = new JsonObject();
        // The plaintext is the serialized object, a single-key string of the form {"did":"<id>"}.
        params.addProperty("did", CommonBean.device_id);
        // Starting from the empty string means any exception from AES.encode leaves the caller
        // with "" instead of null.
        String cValue = "";
        try {
            cValue = AES.encode(CommonBean.appkey, params.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("comment 参数，加密失败：" + e.getMessage());
        }
        return cValue;
    }

}
