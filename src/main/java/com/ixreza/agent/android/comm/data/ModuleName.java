/*
 * Gathers the names of the collection modules as public string constants, covering lag, view,
 * action, launch, crash, network, video call, live stream and others. All nineteen values are
 * distinct strings.
 */
package com.ixreza.agent.android.comm.data;

@SuppressWarnings("all")
public class ModuleName {
    /**
     * 模块名字
     */
    /**
     * 卡顿
     */
    public static final String LAG = "aLag";
    /**
     * Its value differs from LAG's, so the two constants name separate modules despite the shared
     * word.
     */
    public static final String MC_LAG = "lag";	// UI响应
    /**
     * view页面
     */
    public static final String VIEW = "view";
    /**
     * 操作事件
     */
    public static final String ACTION = "action";
    /**
     * 启动信息
     */
    public static final String LAUNCH = "launch";
    /**
     * The three launch kinds each have their own value and none equals LAUNCH, so matching on
     * LAUNCH alone does not catch them.
     */
    public static final String LAUNCH_COLD = "coollaunch";	// 冷启动
    public static final String LAUNCH_HOT = "hotlaunch";	// 热启动
    public static final String LAUNCH_FIRST = "firstlaunch";
    /**
     * 崩溃
     */
    public static final String CRASH = "crash";
    /**
     * anr 异常检测
     */
    public static final String ANR = "anr";
    /**
     * js 异常检测
     */
    public static final String JS_ERROR = "jserror";
    /**
     * h5信息
     */
    public static final String H5 = "h5";
    /**
     * 交互事件
     */
    public static final String INTERACT = "interact";
    /**
     * 网络请求
     */
    public static final String NETWORK = "network";
    /**
     * 网络状态变化
     */
    public static final String STATECHANGE = "statechange";
    /**
     * 视频通话
     */
    public static final String VIDEOCALL = "videocall";
    /**
     * 直播数据
     */
    public static final String LIVESTREAM = "livestream";
    /**
     * 自定义异常
     */
    public static final String CUSTOM_EXCEPTION = "customexception";
    /**
     * 热更新状态
     */
    public static final String HOTIFX_STATE = "hotfixstate";

}
