package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * The worst one-second frame window of a view: its start (µs) and frame count.
 */
public class LagResultBean {
    @SerializedName("st")
    public long mStartTime;

    @SerializedName("fc")
    public int mFrameCount;
}
