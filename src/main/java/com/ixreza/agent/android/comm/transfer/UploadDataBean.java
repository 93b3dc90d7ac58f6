/*
 * One element of UploadDataRequestBean's list, serialized by Gson under short keys. The device and
 * network state maps are keyed by string and travel in the same batch as the session events, so
 * the states sit next to the events that refer to them.
 */
package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;
import com.ixreza.agent.android.comm.data.CustomInfo;
import com.ixreza.agent.android.comm.data.DeviceStateInfoBean;
import com.ixreza.agent.android.comm.data.NetStateInfoBean;
import com.ixreza.agent.android.comm.data.SessionEvent;
import com.ixreza.agent.android.comm.data.ThirdInfoBean;
import com.ixreza.agent.android.comm.data.TrafficUsageBean;

import java.util.List;
import java.util.Map;

/**
 * One batch of collected data: session events, the states they refer to, traffic and custom data.
 */
public class UploadDataBean {
    @SerializedName("e")
    public List<SessionEvent> mSessionEvents;

    @SerializedName("ds")
    public Map<String, DeviceStateInfoBean> mDeviceStateInfo;

    @SerializedName("nsi")
    public Map<String, NetStateInfoBean> mNetStateInfo;

    @SerializedName("ti")
    public List<ThirdInfoBean> mThirdInfo;

    @SerializedName("smi")
    public String mStatmainId;

    /**
     * Two separate times are sent here, mMonitorTime and mConfigMonitorTime; ConfigResponseBean
     * also carries a monitor time in epoch ms.
     */
    @SerializedName("mt")
    public long mMonitorTime;

    @SerializedName("cmt")
    public long mConfigMonitorTime;

    @SerializedName("tu")
    public TrafficUsageBean mTrafficUsage;

    @SerializedName("ci")
    public CustomInfo mCustomInfo;
}
