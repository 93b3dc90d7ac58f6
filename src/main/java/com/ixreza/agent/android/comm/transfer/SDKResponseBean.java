package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;
import com.ixreza.agent.android.util.GsonHelper;

/**
 * A reply of the collector: the config response or the upload response.
 */
public class SDKResponseBean {
    @SerializedName("cr")
    public ConfigResponseBean mConfigResponse;

    @SerializedName("udr")
    public UploadDataResponseBean mUploadDataResponse;

    /** The bean as JSON. */
    @Override
    public String toString() {
        GsonHelper.getInstance();
        return GsonHelper.toJson(this);
    }
}
