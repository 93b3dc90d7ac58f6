package com.ixreza.agent.android.webview;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The "ixrezaJsBridge" object the injected script calls. mPageKeyList holds the URLs whose page
 * data arrived before onPageFinished, so that the page is not read a second time.
 */
public final class IxreZaJavaScriptBridge {
    private static final IxreZaJavaScriptBridge INSTANCE = new IxreZaJavaScriptBridge();
    public final List<String> mPageKeyList = new ArrayList<>();
    private volatile String webViewName = "WebView";
    private volatile String progressUrl;

    private IxreZaJavaScriptBridge() {
    }

    public static IxreZaJavaScriptBridge getInstance() {
        return INSTANCE;
    }

    public String getWebViewName() {
        return webViewName;
    }

    public void setWebViewName(String name) {
        this.webViewName = name;
    }

    public void setProgressUrl(String url) {
        this.progressUrl = url;
    }

    public boolean isPageDataBeforePageFinish(String url) {
        synchronized (mPageKeyList) {
            return mPageKeyList.contains(url);
        }
    }

    public void clearPageDataBeforePageFinished(String url) {
        synchronized (mPageKeyList) {
            mPageKeyList.remove(url);
        }
    }

    /** Drops what is kept of an earlier load of the URL before the page is read again. */
    public void removeExceptionPageData(String url) {
        clearPageDataBeforePageFinished(url);
    }

    /** The page's data at its load event; the URL is the one the page reports, else the last loading one. */
    @JavascriptInterface
    public void sendPage(String url, String json) {
        String pageUrl = url == null || url.length() == 0 ? progressUrl : url;
        synchronized (mPageKeyList) {
            mPageKeyList.add(pageUrl);
        }
        WebViewErrorReporter.messenger().sendPage(new WebViewPage(webViewName, pageUrl, json));
    }

    @JavascriptInterface
    public void sendJsError(String json) {
        WebViewErrorReporter.messenger().sendJsError(new JsErrorEvent(json));
    }

    @JavascriptInterface
    public void sendXhrData(String json) {
        WebViewErrorReporter.messenger().sendXhrData(json);
    }
}
