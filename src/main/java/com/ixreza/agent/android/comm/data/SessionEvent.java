package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * One event of an upload: its kind ("network", "h5", "crash", "view", ...), time in µs, the
 * device-state and network-state ids it belongs to, and the event's bean.
 */
public class SessionEvent {
    @SerializedName("k")
    public String mEventTypeKey;

    @SerializedName("ent")
    public long mEventTime;

    @SerializedName("sin")
    public String[] mStateIndex;

    @SerializedName("v")
    public Object mEventTypeValue;
}
