package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;
import com.ixreza.agent.android.util.GsonHelper;

/**
 * A request to the collector: the header and either a config request or upload data.
 */
public class SDKRequestBean {
    @SerializedName("h")
    public SDKProtoHeaderBean mSdkProtoHeader;

    @SerializedName("cr")
    public ConfigRequestBean mConfigRequest;

    @SerializedName("udr")
    public UploadDataRequestBean mUploadDataRequest;

    /** The bean as JSON. */
    @Override
    public String toString() {
        GsonHelper.getInstance();
        return GsonHelper.toJson(this);
    }
}
