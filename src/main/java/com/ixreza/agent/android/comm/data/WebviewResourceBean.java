package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;
import com.ixreza.activity.ActivityTracker;
import com.ixreza.json.JSONObject;

/**
 * One resource a web page loaded: start and duration in µs from navigation start, size in bytes.
 */
public class WebviewResourceBean {
    @SerializedName("u")
    public String mUrl;

    @SerializedName("t")
    public String mType;

    @SerializedName("st")
    public long mStartTime;

    @SerializedName("d")
    public long mDuration;

    @SerializedName("s")
    public long mSize;

    public static final String[] KEYS = {"u", "t", "st", "d", "s"};

    /** Values in KEYS order, or null when a read throws. */
    public static Object[] getWebViewResourceValues(JSONObject jsonObject) {
        try {
            return new Object[]{
                    ActivityTracker.getJsonString(jsonObject, "u"),
                    ActivityTracker.getJsonString(jsonObject, "t"),
                    ActivityTracker.getJsonLong(jsonObject, "st"),
                    ActivityTracker.getJsonLong(jsonObject, "d"),
                    ActivityTracker.getJsonLong(jsonObject, "s")
            };
        } catch (Exception e) {
            return null;
        }
    }
}
