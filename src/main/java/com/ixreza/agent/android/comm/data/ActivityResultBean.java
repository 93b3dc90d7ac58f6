/*
 * Holds timing for one Activity: start and end times, its name, launch time and view time. Gson
 * maps the fields to short JSON keys through SerializedName. mViewTimeUs has no SerializedName, so
 * Gson writes it under its own field name. toString lists all five fields.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("all")
public class ActivityResultBean {
    /**
     * Activity开始时间
     */
    @SerializedName("st")
    public long mStartTimeUs;

    /**
     * Activity结束时间
     */
    @SerializedName("et")
    public long mEndTimeUs;

    /**
     * Activity名称
     */
    @SerializedName("an")
    public String mActivityName;

    /**
     * 启动时长
     */
    @SerializedName("lt")
    public long mLaunchTimeUs;

    /**
     * 页面显示时长
     */
    public long mViewTimeUs;

    public ActivityResultBean(){
    }

    @Override
    public String toString() {
        return "ActivityResultBean [StartTimeUs=" + mStartTimeUs + ", EndTimeUs=" + mEndTimeUs + ", ActivityName=" + mActivityName
                + ", LaunchTimeUs=" + mLaunchTimeUs + ", mViewTimeUs=" + mViewTimeUs + "]";
    }
}
