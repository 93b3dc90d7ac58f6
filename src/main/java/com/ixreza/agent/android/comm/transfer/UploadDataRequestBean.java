/*
 * Wraps the list of upload batches and a flag, which are serialized under "d" and "har".
 */
package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The upload part of a request.
 */
public class UploadDataRequestBean {
    @SerializedName("d")
    public List<UploadDataBean> mUploadDatas;

    @SerializedName("har")
    public boolean mHasActionResult;
}
