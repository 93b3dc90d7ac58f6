package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;
import com.ixreza.agent.android.comm.data.DeviceStateInfoBean;
import com.ixreza.agent.android.comm.data.NetStateInfoBean;

import java.util.Map;

/**
 * The config request: start time (ms), retry flag, member id, last exit time and the current states.
 */
public class ConfigRequestBean {
    @SerializedName("asts")
    public long appStartTimeStamp;

    @SerializedName("r")
    public boolean mIsRetry;

    @SerializedName("mi")
    public String mMemberId;

    @SerializedName("emt")
    public long mLastExitTime;

    @SerializedName("ds")
    public Map<String, DeviceStateInfoBean> mDeviceStateInfo;

    @SerializedName("nsi")
    public Map<String, NetStateInfoBean> mNetStateInfo;
}
