/*
 * Holds one real-time video-call sample: merge count, timestamp, frame rate, bitrate, error code,
 * event and round-trip time. It converts a JSON object into a seven-value row ordered as KEYS,
 * which VideoCallBean collects into its vcrd table.
 */
package com.ixreza.agent.android.comm.data;

import com.ixreza.activity.ActivityTracker;
import com.google.gson.annotations.SerializedName;
import com.ixreza.json.JSONObject;
import com.ixreza.logging.LogManager;

/**
 * mCount defaults to 1 and the other int fields to 0, and Gson keeps these defaults when a key is
 * absent.
 */
public class VideoCallRealTimeDataBean {
    /**
     * 合并次数
     */
    @SerializedName("c")
    public int mCount = 1;
    /**
     * 时间戳
     */
    @SerializedName("ts")
    public long mTimeStamp;
    /**
     * 帧率
     */
    @SerializedName("fps")
    public int mFramesPerSecond = 0;
    /**
     * 比特率
     */
    @SerializedName("br")
    public int mBitrate = 0;
    /**
     * 错误码
     */
    @SerializedName("ec")
    public int mErrorCode = 0;
    /**
     * 音视频事件
     */
    @SerializedName("e")
    public int mEvent = 0;
    /**
     * 往返延迟
     */
    @SerializedName("rtt")
    public int mRoundTripTime = 0;

    public VideoCallRealTimeDataBean() {
    }

    @Override
    public String toString() {
        return "VideoCallRealTimeDataBean{" +
                "mCount=" + mCount +
                ", mTimeStamp=" + mTimeStamp +
                ", mFramesPerSecond=" + mFramesPerSecond +
                ", mBitrate=" + mBitrate +
                ", mErrorCode=" + mErrorCode +
                ", mEvent=" + mEvent +
                ", mRoundTripTime=" + mRoundTripTime +
                '}';
    }

    /**
     * c comes before ts, so column 0 is the count and column 1 the timestamp, unlike
     * LiveStreamRealTimeDataBean, whose row starts with ts.
     */
    public static final String[] KEYS = {"c", "ts", "fps", "br", "ec", "e", "rtt"};

    public static Object[] getVideoCallRealTimeDataValues(JSONObject jsonObject) {
        try {
            Object[] values =  new Object[]{
                    ActivityTracker.getJsonInt(jsonObject, "c"),
                    ActivityTracker.getJsonLong(jsonObject, "ts"),
                    ActivityTracker.getJsonInt(jsonObject, "fps"),
                    ActivityTracker.getJsonInt(jsonObject, "br"),
                    ActivityTracker.getJsonInt(jsonObject, "ec"),
                    ActivityTracker.getJsonInt(jsonObject, "e"),
                    ActivityTracker.getJsonInt(jsonObject, "rtt"),
            };

            return values;
        } catch (Exception e) {
            // The failure is logged and null is returned, so the parent table gets a null row for
            // this sample instead of losing the whole call row.
            LogManager.getInstance().logError("parse VideoCallRealTimeData item exception", e);
            return null;
        }
    }

}
