package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * Bytes the app sent and received in the interval, with the network state id.
 */
public class TrafficUsageBean {
    @SerializedName("tu")
    public long mTotalUsage;

    @SerializedName("nsi")
    public String mNetStateIndex;
}
