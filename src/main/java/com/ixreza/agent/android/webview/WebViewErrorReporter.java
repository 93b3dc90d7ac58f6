/*
 * Turns WebView events into stored beans or queued network results. One instance is created when
 * the class loads and starts its messenger with itself; the static report methods and the bridge
 * only hand events to that messenger. Pages and script errors become beans kept in lists until a
 * caller copies and clears them. Resources wait in a pending list until the next page claims them.
 * Load errors bypass the lists and go to the network result queue.
 */
package com.ixreza.agent.android.webview;

import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.comm.data.WebViewErrorBean;
import com.ixreza.agent.android.comm.data.WebViewInfoBean;
import com.ixreza.agent.android.comm.data.WebviewResourceBean;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.logging.LogManager;
import com.ixreza.netqueue.NetResultQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebView collector. Events reach it on the messenger's thread: pages become "h5" beans
 * (with the resources reported before them), script errors "jserror" beans, and load errors
 * WebView network results.
 */
public final class WebViewErrorReporter {
    private static final WebViewErrorReporter INSTANCE = new WebViewErrorReporter();
    private final WebViewMessenger messenger = new WebViewMessenger((byte) 0);
    private final List<WebViewInfoBean> infos = new ArrayList<>();
    private final List<WebViewErrorBean> errors = new ArrayList<>();
    private final List<WebviewResourceBean> pendingResources = new ArrayList<>();

    private WebViewErrorReporter() {
        messenger.start(this);
    }

    public static WebViewErrorReporter getInstance() {
        return INSTANCE;
    }

    static WebViewMessenger messenger() {
        return INSTANCE.messenger;
    }

    public static void report(String url, int code, String message) {
        report(new WebViewErrorEvent(url, code, message, 0));
    }

    public static void report(WebViewErrorEvent event) {
        INSTANCE.messenger.sendWebViewError(event);
    }

    synchronized void reportPage(WebViewPage page) {
        // A null page, or JSON that does not parse, yields no bean, and the page is dropped
        // without touching the pending resources.
        WebViewInfoBean info = page == null ? null : StringUtils.fromJson(page.json, WebViewInfoBean.class);
        if (info == null) {
            return;
        }
        // The URL and view name from the Java side overwrite whatever the JSON held, so a page
        // that reported an empty URL gets the bridge's last loading URL.
        info.mUrl = page.url;
        info.mViewName = page.viewName;
        if (info.mResources == null) {
            info.mResources = new ArrayList<>();
        }
        // Every resource reported since the previous page is attached to this page, whatever URL
        // it came from; clearing right after keeps each resource on exactly one page.
        info.mResources.addAll(pendingResources);
        pendingResources.clear();
        infos.add(info);
    }

    synchronized void reportJsError(JsErrorEvent event) {
        WebViewErrorBean error = event == null ? null : StringUtils.fromJson(event.json, WebViewErrorBean.class);
        if (error != null) {
            errors.add(error);
        }
    }

    synchronized void reportResource(WebViewResource resource) {
        WebviewResourceBean bean = StringUtils.fromJson(resource.json, WebviewResourceBean.class);
        if (bean != null) {
            bean.mUrl = resource.url;
            pendingResources.add(bean);
        }
    }

    void reportXhrData(String json) {
        // The JSON is parsed here only to read its URL; reportResource parses the same string
        // again to build the bean it keeps.
        WebviewResourceBean bean = StringUtils.fromJson(json, WebviewResourceBean.class);
        if (bean != null) {
            reportResource(new WebViewResource(bean.mUrl, json));
        }
    }

    void reportXhrUrl(String url) {
        // A bare URL is recorded with JSON that names only the XHR type; reportResource then sets
        // the URL on the bean.
        reportResource(new WebViewResource(url, "{\"t\":\"xmlhttprequest\"}"));
    }

    void reportJsMessage(String message) {
        LogManager.getLogger().info("webview js: " + message);
    }

    void reportWebViewError(WebViewErrorEvent event) {
        NetResultBean result = new NetResultBean();
        result.mRequestUrl = event.url;
        result.mErrorId = event.code;
        result.mRequestHeader = event.errorMessage;
        result.mRequestDataSize = event.requestHeaderSize;
        result.mResponseHeader = event.responseHeader;
        result.mResponseDataSize = event.responseHeaderSize;
        result.mMimeType = event.mimeType;
        result.mIsWebview = true;
        // Start and end are the same wall-clock instant, ms scaled by 1000 to µs, so every load
        // error is queued with a duration of 0.
        result.mStartTimeUs = System.currentTimeMillis() * 1000L;
        result.mEndTimeUs = result.mStartTimeUs;
        NetResultQueue.enqueue(result);
    }

    public synchronized List<WebViewInfoBean> getWebViewInfos() {
        // Returns a copy, so the caller can iterate while new pages arrive; the stored list stays
        // full until clearWebViewInfos runs.
        return new ArrayList<>(infos);
    }

    public synchronized void clearWebViewInfos() {
        infos.clear();
    }

    public synchronized List<WebViewErrorBean> getWebViewErrors() {
        return new ArrayList<>(errors);
    }

    public synchronized void clearWebViewErrors() {
        errors.clear();
    }
}
