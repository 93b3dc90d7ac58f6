package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;
import com.ixreza.activity.ActivityTracker;
import com.ixreza.json.JSONObject;

/**
 * A thread that ran traced methods.
 */
public class ThreadInfoBean {
    @SerializedName("id")
    public long mId;

    @SerializedName("n")
    public String mName;

    public static final String[] KEYS = {"id", "n"};

    /** Values in KEYS order, or null when a read throws. */
    public static Object[] getThreadInfoValues(JSONObject jsonObject) {
        try {
            return new Object[]{
                    ActivityTracker.getJsonLong(jsonObject, "id"),
                    ActivityTracker.getJsonString(jsonObject, "n")
            };
        } catch (Exception e) {
            return null;
        }
    }
}
