package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;
import com.ixreza.activity.ActivityTracker;
import com.ixreza.json.JSONObject;

/**
 * One traced method, named "Class/method", with its times (µs) and thread.
 */
public class MethodInfoBean {
    @SerializedName("n")
    public String mName;

    @SerializedName("st")
    public long mStartTimeUs;

    @SerializedName("et")
    public long mEndTimeUs;

    @SerializedName("ti")
    public long mThreadId;

    public static final String[] KEYS = {"n", "st", "et", "ti"};

    /** Values in KEYS order, or null when a read throws. */
    public static Object[] getMethodInfoValues(JSONObject jsonObject) {
        try {
            return new Object[]{
                    ActivityTracker.getJsonString(jsonObject, "n"),
                    ActivityTracker.getJsonLong(jsonObject, "st"),
                    ActivityTracker.getJsonLong(jsonObject, "et"),
                    ActivityTracker.getJsonLong(jsonObject, "ti")
            };
        } catch (Exception e) {
            return null;
        }
    }
}
