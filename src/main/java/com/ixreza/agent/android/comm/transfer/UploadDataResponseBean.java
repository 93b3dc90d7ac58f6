package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;

/**
 * The upload response: 19 and 80 acknowledge the exit upload; needTrace false stops the timer.
 */
public class UploadDataResponseBean {
    @SerializedName("rc")
    public int mResponseCode;

    @SerializedName("nt")
    public boolean mNeedTrace;
}
