package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * A state change ("statechange"): 1 network, 2 foreground, 3 background.
 */
public class StateChangeBean {
    @SerializedName("t")
    public int mType;
}
