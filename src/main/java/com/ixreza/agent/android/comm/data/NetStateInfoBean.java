/*
 * Gson writes fields under short SerializedName keys. Type, access mode and signal are integer
 * codes, and the DNS and device addresses are strings.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * One network state snapshot ("nsi" values).
 */
public class NetStateInfoBean {
    @SerializedName("nt")
    public int mNetType;

    @SerializedName("am")
    public int mAccessMode;

    @SerializedName("s")
    public int mSignal;

    @SerializedName("dsi")
    public String mDnsServerIp;

    @SerializedName("dip")
    public String mDeviceIp;

    @SerializedName("dipv6")
    public String mDeviceIpv6;
}
