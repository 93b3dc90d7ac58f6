/*
 * Holds per-module settings read through Gson: a module name, a sampling percentage and a time
 * threshold for collection. toString lists all three.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("all")
public class ModuleConfiguration {
    /**
     * 模块名称
     */
    @SerializedName("n")
    public String mModuleName;

    /** 采样百分比，默认100
     **/

    @SerializedName("c")
    public int mConPercent = 100;

    /**
     * 数据采集的时间阈值
     */
    @SerializedName("tv")
    public double mThreshold;

    /**
     * Gson uses this constructor, so a configuration whose JSON has no c keeps mConPercent at its
     * 100 default.
     */
    public ModuleConfiguration (){

    }

    @Override
    public String toString() {
        return "ModuleConfiguration{" +
                "mConPercent=" + mConPercent +
                ", mModuleName='" + mModuleName + '\'' +
                ", mThreshold=" + mThreshold +
                '}';
    }
}
