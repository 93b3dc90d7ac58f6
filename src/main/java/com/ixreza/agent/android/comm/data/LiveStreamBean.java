/*
 * Models one live-stream viewing session: stream and live IDs, URL, user and media type, prepare,
 * play and lag times, and two nested lists of real-time samples and lag intervals.
 * getLiveStreamDataValues flattens a JSON object into a sixteen-value row ordered as KEYS, passing
 * nsi and dsi through untouched. The two private helpers turn the nested arrays into tables. Each
 * table is a JSONArray whose first element is the child bean's KEYS and whose later elements are
 * rows from that child's own parser.
 */
package com.ixreza.agent.android.comm.data;

import com.ixreza.activity.ActivityTracker;
import com.google.gson.annotations.SerializedName;
import com.ixreza.json.JSONArray;
import com.ixreza.json.JSONObject;
import com.ixreza.logging.LogManager;

import java.util.Arrays;
import java.util.List;

/**
 * The bean has no nsi or dsi fields; those two keys exist only in KEYS and in the row.
 */
@SuppressWarnings("all")
public class LiveStreamBean {
    /**
     * 流ID
     */
     @SerializedName("si")
    public String mStreamId;

    /**
     * 直播ID
     */
    @SerializedName("li")
    public String mLiveId;

    /**
     * 播放地址
     */

 @SerializedName("url")
    public String mUrl;

    /**
     * 观看用户类型
     */
     @SerializedName("ut")
    public int mUserType;

    /**
     * 媒体类型
     */
     @SerializedName("mt")
    public int mMeadiaType;

    /**
     * 开始准备时间
     */
     @SerializedName("pbt")
    public long mPrepareTime;

    /**
     * 开始播放时间
     */
    @SerializedName("bt")
    public long mBeginTime;

    /**
     * 结束播放时间
     */
     @SerializedName("et")
    public long mEndTime;

    /**
     * 第一次卡顿开始时间
     */
     @SerializedName("lbt")
    public long mLagBeginTime;

    /**
     * 最后一次卡顿结束时间
     */
     @SerializedName("let")
    public long mLagEndTime;

    /**
     * 观看实时数据
     */
     @SerializedName("lsrtd")
    public List<LiveStreamRealTimeDataBean> mLiveStreamRealTimeDataArray;
    /**
     *  观看实时数据数据数量
     */
     @SerializedName("lsrtdc")
    public int mLiveStreamRealTimeDataCount;
    /**
     * 卡顿总时间
     */
     @SerializedName("tlt")
    public int mTotalLagTime;
    /**
     * 卡顿时间
     */
     @SerializedName("lt")
    public List<LiveLagTimeBean> mLagTimeArray;

    public LiveStreamBean (){

    }

    @Override
    public String toString() {
        return "LiveStreamBean{" +
                "mStreamId='" + mStreamId + '\'' +
                ", mLiveId='" + mLiveId + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mUserType=" + mUserType +
                ", mMeadiaType=" + mMeadiaType +
                ", mPrepareTime=" + mPrepareTime +
                ", mBeginTime=" + mBeginTime +
                ", mEndTime=" + mEndTime +
                ", mLagBeginTime=" + mLagBeginTime +
                ", mLagEndTime=" + mLagEndTime +
                ", mLiveStreamRealTimeDataArray=" + mLiveStreamRealTimeDataArray +
                ", mLiveStreamRealTimeDataCount=" + mLiveStreamRealTimeDataCount +
                ", mTotalLagTime=" + mTotalLagTime +
                ", mLagTimeArray=" + mLagTimeArray +
                '}';
    }

    /**
     * Sixteen column names, where position i names values[i] in getLiveStreamDataValues. Adding a
     * column means inserting it here and in the row at the same index, and shifting the fixed
     * indices 13 to 15 used after the copy.
     */
    public static final String[] KEYS = {"si", "li", "url", "ut", "mt", "pbt", "bt", "et", "lbt",
            "let", "nsi", "dsi", "lsrtd", "lsrtdc", "tlt", "lt"};

    /**
     * Builds one row: the scalar fields first, then nsi and dsi at 10 and 11, the real-time table at
     * index 12, then the data count, total lag time and lag table at 13 to 15. Any exception is logged and turns the whole
     * row into null, including one thrown while building the nested tables.
     */
    public static Object[] getLiveStreamDataValues(JSONObject jsonObject) {
        try {
            Object[] values =  new Object[]{
                    ActivityTracker.getJsonString(jsonObject, "si"),
                    ActivityTracker.getJsonString(jsonObject, "li"),
                    ActivityTracker.getJsonString(jsonObject, "url"),
                    ActivityTracker.getJsonInt(jsonObject, "ut"),
                    ActivityTracker.getJsonInt(jsonObject, "mt"),
                    ActivityTracker.getJsonLong(jsonObject, "pbt"),
                    ActivityTracker.getJsonLong(jsonObject, "bt"),
                    ActivityTracker.getJsonLong(jsonObject, "et"),
                    ActivityTracker.getJsonLong(jsonObject, "lbt"),
                    ActivityTracker.getJsonLong(jsonObject, "let"),
                    jsonObject.opt("nsi"),
                    jsonObject.opt("dsi"),
                    getLiveStreamRealTimeDatas(jsonObject),
            };
            // room for the three values set below
            values = Arrays.copyOf(values, 16);
            // Arrays.copyOf fills the new slots with null, so each of these three assignments is
            // what keeps its column from going out as null.
            values[13] = ActivityTracker.getJsonInt(jsonObject, "lsrtdc");
            values[14] = ActivityTracker.getJsonInt(jsonObject, "tlt");
            values[15] = getLagTimeDatas(jsonObject);

            return values;
        } catch (Exception e) {
            LogManager.getInstance().logError("parse LiveStream item exception", e);
            return null;
        }
    }

    /**
     * Returns an empty Object[] when the lsrtd lookup gives null and a JSONArray otherwise, so
     * slot 12 can hold either type. Example: an lsrtd array of two samples gives three elements,
     * the six-name header followed by two six-value rows.
     */
    private static Object getLiveStreamRealTimeDatas(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("lsrtd");
        if (jsonArray == null) {
            return new Object[0];
        }
        JSONArray result = new JSONArray();

        // The header goes first, so element 0 is the column list and the rows start at element 1.
        result.put(LiveStreamRealTimeDataBean.KEYS);
        for (int i = 0; i < jsonArray.length(); i++) {
            // A sample whose fields fail to parse comes back as null from the child parser, which
            // catches its own exception, and that null is put as its row.
            result.put(LiveStreamRealTimeDataBean.getLiveStreamRealTimeDataValues(jsonArray.getJSONObject(i)));
        }

        return result;
    }

    /**
     * Same shape as the real-time table, built from lt with LiveLagTimeBean. Two lag intervals
     * give three elements: the header of bt and et, then two two-value rows. A null lt lookup
     * gives an empty Object[] instead.
     */
    private static Object getLagTimeDatas(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("lt");
        if (jsonArray == null) {
            return new Object[0];
        }
        JSONArray result = new JSONArray();

        result.put(LiveLagTimeBean.KEYS);
        for (int i = 0; i < jsonArray.length(); i++) {
            result.put(LiveLagTimeBean.getLiveLagDataValues(jsonArray.getJSONObject(i)));
        }

        return result;
    }
}
