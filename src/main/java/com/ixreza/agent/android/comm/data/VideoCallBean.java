/*
 * Represents one video-call record: timestamp, room and user IDs, real-time network samples,
 * packet and loss counts, frame size, and media and transfer type. getVideoCallDataValues turns a
 * JSON object into a twelve-value row ordered as KEYS, passing nsi and dsi through with opt.
 * getTimeDatas builds the vcrd table as a JSONArray. Its first element is
 * VideoCallRealTimeDataBean.KEYS and its later elements are rows from that bean's parser.
 */
package com.ixreza.agent.android.comm.data;

import com.ixreza.activity.ActivityTracker;
import com.google.gson.annotations.SerializedName;
import com.ixreza.json.JSONArray;
import com.ixreza.json.JSONObject;
import com.ixreza.logging.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * mVideoCallRealTimeDataBeans starts as an empty ArrayList, so a freshly built bean has a non-null
 * list, and Gson keeps that default when vcrd is absent.
 */
@SuppressWarnings("all")
public class VideoCallBean {
    /**
     * 时间戳
     */
    @SerializedName("ts")
    public long mTimeStamp;
    /**
     * 房间ID
     */
    @SerializedName("ri")
    public String mRoomId;
    /**
     * 用户ID
     */
    @SerializedName("ui")
    public String mUserId;

    /**
     * 视频通话实时网络数据
     */
    @SerializedName("vcrd")
    public List<VideoCallRealTimeDataBean> mVideoCallRealTimeDataBeans = new ArrayList<>();

    /**
     * 数据包数量
     */
    @SerializedName("p")
    public int mPackets;

    /**
     * 丢包数量
     */
    @SerializedName("pl")
    public int mPackageLost;

    /**
     * 图像高度
     */
    @SerializedName("fh")
    public int mFrameHeight;

    /**
     * 图像宽度
     */
    @SerializedName("fw")
    public int mFrameWidth;

    /**
     * 媒体类型
     */
    @SerializedName("mt")
    public int mMediaType;

    /**
     * 传输类型
     */
    @SerializedName("tt")
    public int mTransferType;


    public VideoCallBean() {


    }

    @Override
    public String toString() {
        return "VideoCallBean{" +
                "mTimeStamp=" + mTimeStamp +
                ", mRoomId='" + mRoomId + '\'' +
                ", mUserId='" + mUserId + '\'' +
                ", mVideoCallRealTimeDataBeans=" + mVideoCallRealTimeDataBeans +
                ", mPackets=" + mPackets +
                ", mPackageLost=" + mPackageLost +
                ", mFrameHeight=" + mFrameHeight +
                ", mFrameWidth=" + mFrameWidth +
                ", mMediaType=" + mMediaType +
                ", mTransferType=" + mTransferType +
                '}';
    }

    /**
     * Twelve names matched to the row by position; nsi and dsi at 3 and 4 have no bean field and
     * exist only in the row.
     */
    public static final String[] KEYS = {"ts", "ri", "ui", "nsi", "dsi", "vcrd", "p", "pl", "fh", "fw", "mt", "tt"};

    /**
     * The real-time table comes after nsi and dsi, at index 5, and the twelve values follow KEYS.
     * Exceptions are logged and null is returned, including those
     * thrown while building the table.
     */
    public static Object[] getVideoCallDataValues(JSONObject jsonObject) {
        try {
            Object[] values =  new Object[]{
                    ActivityTracker.getJsonLong(jsonObject, "ts"),
                    ActivityTracker.getJsonString(jsonObject, "ri"),
                    ActivityTracker.getJsonString(jsonObject, "ui"),
                    jsonObject.opt("nsi"),
                    jsonObject.opt("dsi"),
                    getTimeDatas(jsonObject),
                    ActivityTracker.getJsonInt(jsonObject, "p"),
                    ActivityTracker.getJsonInt(jsonObject, "pl"),
                    ActivityTracker.getJsonInt(jsonObject, "fh"),
                    ActivityTracker.getJsonInt(jsonObject, "fw"),
                    ActivityTracker.getJsonInt(jsonObject, "mt"),
                    ActivityTracker.getJsonInt(jsonObject, "tt"),
            };
            values = Arrays.copyOf(values, 12);

            return values;
        } catch (Exception e) {
            LogManager.getInstance().logError("parse VideoCallData item exception", e);
            return null;
        }
    }

    /**
     * Returns an empty Object[] when the vcrd lookup gives null and a JSONArray otherwise, so slot
     * 5 may hold either type. Example: three samples give four elements, the seven-name header and
     * three seven-value rows.
     */
    private static Object getTimeDatas(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("vcrd");
        if (jsonArray == null) {
            return new Object[0];
        }
        JSONArray result = new JSONArray();

        result.put(VideoCallRealTimeDataBean.KEYS);
        for (int i = 0; i < jsonArray.length(); i++) {
            // A sample whose fields fail to parse is put as null, because the child parser catches
            // and logs its own exception.
            result.put(VideoCallRealTimeDataBean.getVideoCallRealTimeDataValues(jsonArray.getJSONObject(i)));
        }

        return result;
    }

}
