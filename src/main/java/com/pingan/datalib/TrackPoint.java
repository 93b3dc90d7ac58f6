/*
 * Sends page-open, page-close and click events to one callback set by init, and starts the SDK
 * only while it is not yet initialised. Each forwarder drops the event without error while no
 * callback is set.
 */
package com.pingan.datalib;

import android.content.Context;

import com.pingan.datalib.util.Constant;

/**
 * 埋点入口：初始化SDK并保存回调，TraceAspect 把页面打开、关闭和点击转给回调
 */
public class TrackPoint
{
    private static TrackCallBack sCallBack;

    /**
     * Keeps the callback; the SDK itself is initialised only once per process.
     */
    public static void init(Context context, TrackCallBack callBack)
    {
        // A later init replaces the callback, even when the SDK is already initialised.
        sCallBack = callBack;
        if (!Constant.isSDKInit)
        {
            TrackInitial.initSDK(context);
        }
    }

    public static void onPageOpen(String pageId)
    {
        if (sCallBack != null)
        {
            sCallBack.onPageOpen(pageId);
        }
    }

    public static void onPageClose(String pageId)
    {
        if (sCallBack != null)
        {
            sCallBack.onPageClose(pageId);
        }
    }

    public static void onClick(String pageId, String elementId)
    {
        if (sCallBack != null)
        {
            sCallBack.onClick(pageId, elementId);
        }
    }
}
