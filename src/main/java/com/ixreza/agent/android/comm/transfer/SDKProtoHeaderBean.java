package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;
import com.ixreza.agent.android.comm.data.AppInfoBean;
import com.ixreza.agent.android.comm.data.DeviceInfoBean;

/**
 * The request header: app, device, the device address from the last config, SDK version.
 */
public class SDKProtoHeaderBean {
    @SerializedName("ai")
    public AppInfoBean mAppInfo;

    @SerializedName("di")
    public DeviceInfoBean mDeviceInfo;

    @SerializedName("dip")
    public long mDeviceIp;

    @SerializedName("dipv6")
    public String mDeviceIpv6;

    @SerializedName("sv")
    public String mSdkVersion;
}
