/*
 * Adds device facts and caller-supplied fields as string properties to a Gson JsonObject, which
 * the event logger then turns into JSON text. fillDeviceExtraInfo writes the root flag, battery
 * level and Wi-Fi SSID. fillExtraInfo writes the order id, the scene id and each usable extra
 * entry. Both change the passed object in place, so a later addProperty with the same key replaces
 * the earlier value.
 */
package com.pingan.datalib.personalinfo;

import android.content.Context;
import android.text.TextUtils;

import com.pingan.datalib.PersonalInfoLogParam;
import com.google.gson.JsonObject;
import com.pingan.datalib.util.DeviceUtil;
import com.pingan.datalib.util.NetworkUtils;

import java.util.Map;

public class PersonalInfoExtHelper {

    /**
     * The root flag is stored as the string "1" or "0", not as a JSON boolean.
     */
    private static final String ROOTED = "1";

    private static final String NOT_ROOTED = "0";

    /**
     * 填充一些额外的设备信息
     * root、电量及 wifi 信息
     */
    public static void fillDeviceExtraInfo(Context context, JsonObject eventParams) {
        // A null target makes the call a no-op, and no device lookups run.
        if (eventParams == null) {
            return;
        }
        boolean isRooted = DeviceUtil.isRootByDayCache(context);
        eventParams.addProperty(Constant.KEY_ROOT, isRooted ? ROOTED : NOT_ROOTED);

        int batteryLevel = DeviceUtil.getPhoneBattery(context);
        // The battery level is stored as text, so 85 becomes "85".
        eventParams.addProperty(Constant.KEY_BATTERY_LEVEL, String.valueOf(batteryLevel));
        String ssid = NetworkUtils.getSSID(context);
        eventParams.addProperty(Constant.KEY_WIFI_SSID, ssid);
    }

    public static void fillExtraInfo(PersonalInfoLogParam param, JsonObject eventParams) {
        if (eventParams == null || param == null) {
            return;
        }
        if (!TextUtils.isEmpty(param.getOrderId())) {
            eventParams.addProperty(Constant.KEY_ORDER_ID, param.getOrderId());
        }
        if (!TextUtils.isEmpty(param.getSceneId())) {
            eventParams.addProperty(Constant.KEY_SCENE_ID, param.getSceneId());
        }
        Map<String, String> extra = param.getExtra();
        if (extra != null && extra.size() > 0) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with an empty key or value are skipped. An extra named "root" or
                // "orderId" replaces the value already written, because addProperty overwrites.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    eventParams.addProperty(key, value);
                }
            }
        }
    }
}
