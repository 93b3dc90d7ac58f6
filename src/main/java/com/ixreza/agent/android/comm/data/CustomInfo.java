package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * Custom data set by the app: the member id and its key-value JSON.
 */
public class CustomInfo {
    @SerializedName("mi")
    public String mMemberId;

    @SerializedName("kv")
    public String mKeyValue;
}
