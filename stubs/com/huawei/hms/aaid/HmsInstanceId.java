// Stand-in for Huawei HMS's instance id (not served): the push token is made from its input.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) {
        return "hw-" + scope + "-" + appId;
    }
}
