package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One loaded web page ("h5"), as the injected script reports it: times in ms from navigation start,
 * and its resources.
 */
public class WebViewInfoBean {
    @SerializedName("u")
    public String mUrl;

    @SerializedName("vn")
    public String mViewName;

    @SerializedName("lt")
    public long mLoadTime;

    @SerializedName("fp")
    public long mFirstPaintTime;

    @SerializedName("dr")
    public long mDomReadyTime;

    @SerializedName("wr")
    public List<WebviewResourceBean> mResources;
}
