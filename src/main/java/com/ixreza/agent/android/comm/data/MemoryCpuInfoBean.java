/*
 * Holds one memory and CPU sample taken at a start time. It converts a JSON object into a
 * three-value row, a long followed by two floats, ordered as KEYS.
 */
package com.ixreza.agent.android.comm.data;

import com.ixreza.activity.ActivityTracker;
import com.google.gson.annotations.SerializedName;
import com.ixreza.json.JSONObject;

public class MemoryCpuInfoBean {
    /**
     * 开始时间
     */
    @SerializedName("st")
    public long mStartTimeUs;

    /**
     * 内存
     */
    @SerializedName("am")
    public float mAppMemory;

    /**
     * Cpu 百分比
     */
    @SerializedName("ac")
    public float mAppCpu;

    public MemoryCpuInfoBean() {
    }

    @Override
    public String toString() {
        return "MemoryCpuInfoBean [StartTimeUs=" + mStartTimeUs + ", AppMemory=" + mAppMemory + ", AppCpu=" + mAppCpu + "]";
    }

    /**
     * Index 0 is st, 1 is am and 2 is ac; a new column must be added here and in
     * getMemoryCpuInfoValues at the same index.
     */
    public static final String[] KEYS = {"st", "am", "ac"};

    public static Object[] getMemoryCpuInfoValues(JSONObject jsonObject) {
        try {
            Object[] values = new Object[]{
                    ActivityTracker.getJsonLong(jsonObject, "st"),
                    ActivityTracker.getJsonFloat(jsonObject, "am"),
                    ActivityTracker.getJsonFloat(jsonObject, "ac")
            };

            return values;
        } catch (Exception e) {
            // A failure returns null and nothing is logged.
            return null;
        }
    }
}
