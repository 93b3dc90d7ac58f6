/*
 * Describes one page or view record for Gson. It holds a slow flag, type, correlation ID, model,
 * name, custom flag, load and stay time, parent view, parameters, thread and method info, and
 * referring page name. toString lists every field.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * There is no KEYS array or row parser here, so the JSON names come only from the SerializedName
 * annotations.
 */
@SuppressWarnings("all")
public class ViewBean{
    /**
     * 是否为长时间view
     */
    @SerializedName("is")
    public boolean mIsSlow = false;
    /**
     * 页面类型
     */
    @SerializedName("t")
    public int mType = 3;
    /**
     * 关联的ID
     */
    @SerializedName("ci")
    public String mCorrelationId;
    /**
     * 页面模型
     */
    @SerializedName("m")
    public int mModel;
    /**
     * activity/view 页面名字
     */
    @SerializedName("n")
    public String mName;
    /**
     * 记录用户自定义页面
     */
    @SerializedName("ic")
    public boolean isCustom = false;
    /**
     * 页面加载时间
     */
    @SerializedName("lt")
    public long mLoadTime;
    /**
     * view 停留时间
     */
    @SerializedName("st")
    public int mStayTime = 0;
    /**
     * 父管理器
     */
    @SerializedName("pv")
    public String mParentView;
    /**
     * 记录页面传参
     */
    @SerializedName("pa")
    public String mParam;
    /**
     * 线程、方法信息
     */
    @SerializedName("tmi")
    public String mThreadMethodInfo;
    /**
     * 来源页面名字
     */
    @SerializedName("rn")
    public String mReferName;
    /**
     * Gson uses this constructor, so absent keys leave mType at 3, mIsSlow and isCustom false, and
     * mStayTime at 0.
     */
    public ViewBean(){

    }

    @Override
    public String toString() {
        return "ViewBean{" +
                "mIsSlow=" + mIsSlow +
                ", mType=" + mType +
                ", mCorrelationId='" + mCorrelationId + '\'' +
                ", mModel=" + mModel +
                ", mName='" + mName + '\'' +
                ", isCustom=" + isCustom +
                ", mLoadTime=" + mLoadTime +
                ", mStayTime=" + mStayTime +
                ", mParentView='" + mParentView + '\'' +
                ", mParam='" + mParam + '\'' +
                ", mThreadMethodInfo='" + mThreadMethodInfo + '\'' +
                ", mReferName='" + mReferName + '\'' +
                '}';
    }
}
