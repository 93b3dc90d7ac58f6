package com.pingan.datalib;

/**
 *   埋点回调接口
 */
public interface TrackCallBack
{

    /**
     * 页面打开
     *
     * @param pageId 页面Id
     */
    void onPageOpen(String pageId);

    /**
     * 页面关闭
     *
     * @param pageId 页面Id
     */
    void onPageClose(String pageId);

    /**
     * 点击
     *
     * @param pageId    页面Id
     * @param elementId 元素Id
     *
     */
    void onClick(String pageId, String elementId);
}
