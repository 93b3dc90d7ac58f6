package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * The app part of the request header ("ai").
 */
public class AppInfoBean {
    @SerializedName("an")
    public String mAppName;

    @SerializedName("av")
    public String mAppVersion;

    @SerializedName("ai")
    public String mAppId;

    @SerializedName("ci")
    public String mChannelId;
}
