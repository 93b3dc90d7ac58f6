package com.ixreza.agent.android.webview;

/**
 * One resource or XHR a page loaded, as the injected script reports it (JSON).
 */
public class WebViewResource {
    public final String url;
    public final String json;

    public WebViewResource(String url, String json) {
        this.url = url;
        this.json = json;
    }
}
