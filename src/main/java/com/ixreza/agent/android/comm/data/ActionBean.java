/*
 * Gson maps each field to the short key in its SerializedName annotation. Renaming a field leaves
 * its JSON name unchanged.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * One user action event ("action").
 */
public class ActionBean {
    @SerializedName("vn")
    public String mViewName;

    @SerializedName("an")
    public String mActionName;

    @SerializedName("i")
    public String mInfo;

    @SerializedName("t")
    public int mType;

    @SerializedName("lt")
    public long mLoadTime;

    @SerializedName("is")
    public boolean mIsSlow;
}
