package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * An app launch ("launch"): type 1 first, 2 cold, 3 hot; load time in µs.
 */
public class LaunchBean {
    @SerializedName("t")
    public int mType;

    @SerializedName("lt")
    public long mLoadTime;

    @SerializedName("is")
    public boolean mIsSlow;
}
