/*
 * Gson writes each field under its SerializedName key. Text facts are strings, the root flag is a
 * boolean, and memory and storage totals are floats.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * Fixed device facts sent in the request header ("di").
 */
public class DeviceInfoBean {
    @SerializedName("bn")
    public String mBrandName;

    @SerializedName("ch")
    public String mCpuHardware;

    @SerializedName("ci")
    public String mCpuInstructionSet;

    @SerializedName("cm")
    public String mCpuModel;

    @SerializedName("ds")
    public String mDisplaySize;

    @SerializedName("ir")
    public boolean mIsRoot;

    @SerializedName("l")
    public String mLanguage;

    @SerializedName("m")
    public String mModel;

    @SerializedName("ocv")
    public String mOsCustomVersion;

    @SerializedName("ov")
    public String mOsVersion;

    @SerializedName("tm")
    public float mTotalMemory;

    @SerializedName("rom")
    public float mTotalRom;

    /**
     * The key "di" here names only this field inside the object. It is separate from the header
     * key the whole object is sent under.
     */
    @SerializedName("di")
    public String mIxreZaId;
}
