/*
 * Describes one lag interval by its begin and end time. It also turns a JSON object into a
 * two-value row whose order matches KEYS, and LiveStreamBean collects these rows into its lag
 * table.
 */
package com.ixreza.agent.android.comm.data;

import com.ixreza.activity.ActivityTracker;
import com.google.gson.annotations.SerializedName;
import com.ixreza.json.JSONObject;
import com.ixreza.logging.LogManager;

public class LiveLagTimeBean {
    /**
     * 卡顿开始时间
     */
    @SerializedName("bt")
    public long mBeginTime = 0;

    /**
     * 卡顿结束时间
     */
    @SerializedName("et")
    public long mEndTime = 0;

    @Override
    public String toString() {
        return "LiveLagTimeBean{" +
                "mBeginTime=" + mBeginTime +
                ", mEndTime=" + mEndTime +
                '}';
    }

    /**
     * Column names for the rows from getLiveLagDataValues; index i here names value i there, so
     * the two must change together.
     */
    public static final String[] KEYS = {"bt", "et"};

    public static Object[] getLiveLagDataValues(JSONObject jsonObject) {
        try {
            Object[] values =  new Object[]{
                    ActivityTracker.getJsonLong(jsonObject, "bt"),
                    ActivityTracker.getJsonLong(jsonObject, "et"),
            };

            return values;
        } catch (Exception e) {
            // A failure in either read is logged and yields null rather than a partial row, and
            // LiveStreamBean puts that null into its table as is.
            LogManager.getInstance().logError("parse LiveLagTimeBean item exception", e);
            return null;
        }
    }

}
