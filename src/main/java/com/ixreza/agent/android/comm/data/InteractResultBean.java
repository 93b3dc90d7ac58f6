package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What a view did ("interact", and "aLag" when it lagged): its threads, traced methods, memory and
 * CPU samples, and its worst frame window.
 */
public class InteractResultBean {
    @SerializedName("ti")
    public List<ThreadInfoBean> mThreadInfo;

    @SerializedName("mi")
    public List<MethodInfoBean> mMethodInfo;

    @SerializedName("mc")
    public List<MemoryCpuInfoBean> mMemoryCpuInfo;

    @SerializedName("lr")
    public List<LagResultBean> mLagResult;
}
