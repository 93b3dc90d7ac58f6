/*
 * Carries the collector's reply to a config request, which Gson maps from the short JSON keys;
 * SDKResponseBean holds it under "cr". The fields are plain public values with no checks, so a key
 * missing from the reply leaves the Java default of false, 0, 0.0 or null.
 */
package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The config response. Cycles in minutes (nextConfigCycle) and seconds (dataBackCycleSec), monitorTime in epoch ms.
 */
public class ConfigResponseBean {
    /**
     * This need-trace flag comes with the config; the upload reply carries its own "nt".
     */
    @SerializedName("nt")
    public boolean mNeedTrace;

    @SerializedName("rc")
    public int mResponseCode;

    @SerializedName("rol")
    public int mRateOfLaunch;

    @SerializedName("rolvt")
    public int mRateOfLaunchValidTime;

    @SerializedName("ncc")
    public int mNextConfigCycle;

    @SerializedName("csth")
    public int mCrashSaveTimeoutHour;

    @SerializedName("ctt")
    public int mCrashTrailThreshold;

    @SerializedName("dk")
    public String mDeviceKey;

    @SerializedName("pa")
    public String mPingAddress;

    @SerializedName("gia")
    public String mGetIpAddress;

    @SerializedName("dsa")
    public String mDataServerAddress;

    @SerializedName("smi")
    public String mStatmainId;

    @SerializedName("dip")
    public long mDeviceIp;

    @SerializedName("dipv6")
    public String mDeviceIpv6;

    @SerializedName("mt")
    public long mMonitorTime;

    /**
     * This is an array, not a single value, so the reply may list several cycle lengths, each in
     * seconds.
     */
    @SerializedName("dbcs")
    public int[] mDataBackCycleSec;

    @SerializedName("odm")
    public boolean mOpenDataMerge;

    @SerializedName("sl")
    public boolean mSystemLogcat;

    @SerializedName("oct")
    public boolean mOpenCrashThread;

    /**
     * Both lists are null, not empty, when the reply leaves out their key.
     */
    @SerializedName("mct")
    public List<String> mModulesControl;

    @SerializedName("mcs")
    public List<String> mModulesConfigurations;

    @SerializedName("dstm")
    public int mDataSaveThresholdMb;

    @SerializedName("itt")
    public int mInteractThresholdTimeMs;

    @SerializedName("hlt")
    public int mH5LoadTime;

    @SerializedName("hfpt")
    public float mH5FirstPaintTime;
}
