/*
 * Describes one network request: URL, socket, port, per-phase timings in microseconds, header and
 * body sizes, error IDs, protocol, MIME type, webview flag, CNAME list and IPv6 target.
 * getNetResultValues flattens a JSON object into a thirty-six-value row ordered as KEYS. Most
 * columns come from the top level, while am, s and nt come from the nested nsi object. The row
 * also carries keys that have no bean field, such as li, lp, ti, ib, dsi, rg, rgu, lc, mi, kv and
 * dsi6, so KEYS, not the fields, defines the row layout.
 */
package com.ixreza.agent.android.comm.data;

import com.ixreza.activity.ActivityTracker;
import com.google.gson.annotations.SerializedName;
import com.ixreza.json.JSONObject;
import com.ixreza.logging.LogManager;

import java.util.Arrays;
import java.util.List;

/**
 * The URL, response header and MIME type start as empty strings, and Gson keeps those defaults
 * when a key is absent. mRequestHeader and mTargetIp6 start as null.
 */
@SuppressWarnings("all")
public class NetResultBean {
    /**
     * 请求url
     */
    @SerializedName("ru")
    public String mRequestUrl = "";

    /**
     * socketId
     */
    @SerializedName("si")
    public int mSocketId;

    /**
     * 目标端口
     */
    @SerializedName("tp")
    public int mTargetPort;

    /**
     * 开始时间(us)
     */
    @SerializedName("st")
    public long mStartTimeUs;

    /**
     * Dns阶段解析时长(us)
     */
    @SerializedName("dt")
    public int mDnsTimeUs;

    /**
     * 连接建立阶段时长(us)
     */
    @SerializedName("ct")
    public int mConnectTimeUs;

    /**
     * ssl握手阶段时长(us)
     */
    @SerializedName("sti")
    public int mSslTimeUs;
    /**
     * 请求阶段时长(us)
     */
    @SerializedName("rt")
    public int mRequestTimeUs;
    /**
     * 应答阶段时长(us)
     */
    @SerializedName("rti")
    public int mResponseTimeUs;
    /**
     * 下载阶段时长(us)
     */
    @SerializedName("dti")
    public int mDownloadTimeUs;

    /**
     * 结束时间(us)
     */
    @SerializedName("et")
    public long mEndTimeUs;

    /**
     * 请求头
     */
    @SerializedName("rh")
    public String mRequestHeader;

    /**
     * 请求数据大小
     */
    @SerializedName("rd")
    public int mRequestDataSize;

    /**
     * 应答头
     */
    @SerializedName("rhe")
    public String mResponseHeader = "";

    /**
     * 应答数据大小
     */
    @SerializedName("rds")
    public int mResponseDataSize;

    /**
     * 错误ID
     */
    @SerializedName("ei")
    public int mErrorId;

    /**
     * 子错误ID
     */
    @SerializedName("se")
    public int mSubErrorId;

    /**
     * 协议类型
     */
    @SerializedName("pt")
    public int mProtocolType;

    /**
     * mime类型
     */
    @SerializedName("mt")
    public String mMimeType = "";

    /**
     * 是否为webview发出的请求
     */
    @SerializedName("iw")
    public boolean mIsWebview;

    /**
     * Gson fills this list from cna, but the row built below takes cna as the raw array from
     * optJSONArray instead.
     */
    @SerializedName("cna")
    public List<String> mCNameArray;

    @SerializedName("ti6")
    public String mTargetIp6;

    @Override
    public String toString() {
        return "NetResultBean{" +
                "mRequestUrl='" + mRequestUrl + '\'' +
                ", mSocketId=" + mSocketId +
                ", mTargetPort=" + mTargetPort +
                ", mStartTimeUs=" + mStartTimeUs +
                ", mDnsTimeUs=" + mDnsTimeUs +
                ", mConnectTimeUs=" + mConnectTimeUs +
                ", mSslTimeUs=" + mSslTimeUs +
                ", mRequestTimeUs=" + mRequestTimeUs +
                ", mResponseTimeUs=" + mResponseTimeUs +
                ", mDownloadTimeUs=" + mDownloadTimeUs +
                ", mEndTimeUs=" + mEndTimeUs +
                ", mRequestHeader='" + mRequestHeader + '\'' +
                ", mRequestDataSize=" + mRequestDataSize +
                ", mResponseHeader='" + mResponseHeader + '\'' +
                ", mResponseDataSize=" + mResponseDataSize +
                ", mErrorId=" + mErrorId +
                ", mSubErrorId=" + mSubErrorId +
                ", mProtocolType=" + mProtocolType +
                ", mMimeType='" + mMimeType + '\'' +
                ", mIsWebview=" + mIsWebview +
                ", mCNameArray=" + mCNameArray +
                ", mTargetIp6='" + mTargetIp6 + '\'' +
                '}';
    }

    /**
     * Thirty-six names, where index i names values[i]. Indices 0 to 26 (ru through lc) come from
     * the array literal, 27 to 29 from nsi, and 30 to 35 from later top-level reads. For example,
     * KEYS[22] is dsi and values[22] is read with getJsonLong.
     */
    public static final String[] KEYS = {"ru", "si", "li", "lp", "ti", "tp", "st", "dt", "ct", "sti", "rt", "rti", "dti", "et", "rh", "rd",
            "rhe", "rds", "ei", "se", "ib", "mt", "dsi", "rg", "rgu", "iw", "lc", "am", "s", "nt", "mi", "kv", "pt", "cna", "ti6","dsi6"};

    public static Object[] getNetResultValues(JSONObject jsonObject) {
        try {
            // This literal has twenty-seven entries, indices 0 to 26; its trailing comma adds
            // none.
            Object[] values =  new Object[]{
                    ActivityTracker.getJsonString(jsonObject, "ru"),
                    ActivityTracker.getJsonInt(jsonObject, "si"),
                    ActivityTracker.getJsonLong(jsonObject, "li"),
                    ActivityTracker.getJsonInt(jsonObject, "lp"),
                    ActivityTracker.getJsonLong(jsonObject, "ti"),
                    ActivityTracker.getJsonInt(jsonObject, "tp"),
                    ActivityTracker.getJsonLong(jsonObject, "st"),
                    ActivityTracker.getJsonInt(jsonObject, "dt"),
                    ActivityTracker.getJsonInt(jsonObject, "ct"),
                    ActivityTracker.getJsonInt(jsonObject, "sti"),
                    ActivityTracker.getJsonInt(jsonObject, "rt"),
                    ActivityTracker.getJsonInt(jsonObject, "rti"),
                    ActivityTracker.getJsonInt(jsonObject, "dti"),
                    ActivityTracker.getJsonLong(jsonObject, "et"),
                    ActivityTracker.getJsonString(jsonObject, "rh"),
                    ActivityTracker.getJsonInt(jsonObject, "rd"),
                    ActivityTracker.getJsonString(jsonObject, "rhe"),
                    ActivityTracker.getJsonInt(jsonObject, "rds"),
                    ActivityTracker.getJsonInt(jsonObject, "ei"),
                    ActivityTracker.getJsonInt(jsonObject, "se"),
                    ActivityTracker.getJsonBoolean(jsonObject, "ib"),
                    ActivityTracker.getJsonString(jsonObject, "mt"),
                    ActivityTracker.getJsonLong(jsonObject, "dsi"),
                    ActivityTracker.getJsonString(jsonObject, "rg"),
                    ActivityTracker.getJsonString(jsonObject, "rgu"),
                    ActivityTracker.getJsonBoolean(jsonObject, "iw"),
                    ActivityTracker.getJsonString(jsonObject, "lc"),

            };
            // If this lookup throws, the catch below returns null for the whole request rather
            // than a row with blank network columns.
            JSONObject netStateInfo = jsonObject.getJSONObject("nsi");

            // Arrays.copyOf grows the array from 27 to 36 slots and fills the new ones with null,
            // so each of indices 27 to 35 must be assigned below.
            values = Arrays.copyOf(values, 36);
            // These three are read from netStateInfo, not jsonObject, even though their names in
            // KEYS carry no nsi prefix.
            values[27] = ActivityTracker.getJsonInt(netStateInfo, "am");
            values[28] = ActivityTracker.getJsonInt(netStateInfo, "s");
            values[29] = ActivityTracker.getJsonInt(netStateInfo,"nt");

            values[30] = ActivityTracker.getJsonString(jsonObject, "mi");
            values[31] = ActivityTracker.getJsonString(jsonObject, "kv");
            values[32] = ActivityTracker.getJsonInt(jsonObject, "pt");
            // Stored as whatever optJSONArray returns; every other column goes through an
            // ActivityTracker getter.
            values[33] = jsonObject.optJSONArray("cna");
            values[34] = ActivityTracker.getJsonString(jsonObject, "ti6");
            values[35] = ActivityTracker.getJsonString(jsonObject, "dsi6");

            return values;
        } catch (Exception e) {
            // A failure anywhere, whether in the literal, the nsi lookup or the later reads, is
            // logged once and the whole row becomes null.
            LogManager.getInstance().logError("parse netResult item exception", e);
            return null;
        }
    }
}
