/*
 * Holds one real-time playback sample: timestamp, frame rate, bitrate, error code, quality and
 * latency. It converts a JSON object into a six-value row ordered as KEYS, and LiveStreamBean
 * collects these rows into its lsrtd table.
 */
package com.ixreza.agent.android.comm.data;

import com.ixreza.activity.ActivityTracker;
import com.google.gson.annotations.SerializedName;
import com.ixreza.json.JSONObject;
import com.ixreza.logging.LogManager;

public class LiveStreamRealTimeDataBean {

    /**
     * 时间戳
     */
    @SerializedName("ts")
    public long mTimeStamp;

    /**
     * 帧率
     */
    @SerializedName("fps")
    public int mFramesPerSecond;

    /**
     * 比特率
     */
    @SerializedName("br")
    public int mBitrate;

    /**
     * 错误码
     */
    @SerializedName("ec")
    public int mErrorCode;
    /**
     * 图像质量
     */
    @SerializedName("q")
    public int mQuality = -1;

    /**
     * 延迟
     */
    @SerializedName("l")
    public int mLatency = -1;

    /**
     * Gson uses this no-argument constructor, so a sample whose JSON lacks q or l keeps the -1
     * default instead of 0.
     */
    public LiveStreamRealTimeDataBean() {
    }

    @Override
    public String toString() {
        return "LiveStreamRealTimeDataBean{" +
                "mTimeStamp=" + mTimeStamp +
                ", mFramesPerSecond=" + mFramesPerSecond +
                ", mBitrate=" + mBitrate +
                ", mErrorCode=" + mErrorCode +
                ", mQuality=" + mQuality +
                ", mLatency=" + mLatency +
                '}';
    }

    /**
     * Six names in the order of the row built below; index 4 is q and index 5 is l.
     */
    public static final String[] KEYS = {"ts", "fps", "br", "ec", "q", "l"};

    public static Object[] getLiveStreamRealTimeDataValues(JSONObject jsonObject) {
        try {
            Object[] values = new Object[]{
                    ActivityTracker.getJsonLong(jsonObject, "ts"),
                    ActivityTracker.getJsonInt(jsonObject, "fps"),
                    ActivityTracker.getJsonInt(jsonObject, "br"),
                    ActivityTracker.getJsonInt(jsonObject, "ec"),
                    ActivityTracker.getJsonInt(jsonObject, "q"),
                    ActivityTracker.getJsonInt(jsonObject, "l"),
            };

            return values;
        } catch (Exception e) {
            // Logging and returning null here means one bad sample becomes a null row in the
            // parent table instead of dropping the whole stream row.
            LogManager.getInstance().logError("parse LiveStreamRealTimeData item exception", e);
            return null;
        }
    }

}
