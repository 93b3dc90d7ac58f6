/*
 * Pairs network state info with a business content string, and turns a JSON object into a
 * two-value row ordered as KEYS.
 */
package com.ixreza.agent.android.comm.data;

import com.ixreza.activity.ActivityTracker;
import com.google.gson.annotations.SerializedName;
import com.ixreza.json.JSONObject;

public class ThirdContentBean {
    /**
     * 网络状态信息
     */
    @SerializedName("nsi")
    public NetStateInfoBean mNetStateInfo;

    /**
     * 业务内容
     */
    @SerializedName("bnc")
    public String mBusniessContent;

    public ThirdContentBean() {
    }

    @Override
    public String toString() {
        return "ThirdContentBean [NetStateInfo=" + mNetStateInfo + ", BusniessContent=" + mBusniessContent + "]";
    }

    /**
     * nsi comes first and is read with getJsonValue rather than a typed getter, while bnc is read
     * with getJsonString.
     */
    public static final String[] KEYS = {"nsi", "bnc"};

    public static Object[] getThirdContentValues(JSONObject jsonObject) {
        try {
            Object[] values = new Object[]{
                    ActivityTracker.getJsonValue(jsonObject, "nsi"),
                    ActivityTracker.getJsonString(jsonObject, "bnc")
            };

            return values;
        } catch (Exception e) {
            // A failure returns null and nothing is logged.
            return null;
        }
    }
}
