package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * A foreground (type 2) or background (type 3) transition, time in µs.
 */
public class ForegroundStageBean {
    @SerializedName("t")
    public int mType;

    @SerializedName("ts")
    public long mTimestamp;
}
