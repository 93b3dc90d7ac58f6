package com.ixreza.agent.android.instrumentation;

import com.google.gson.JsonParser;
import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;

/**
 * Hands the page data read at onPageFinished (the JSON-quoted result of
 * window._ky_runtime.getData) to the WebView collector, as the bridge does for data sent at load.
 */
final class JSInstance {
    private JSInstance() {
    }

    static void inject(String viewName, String value, String url) {
        if (value == null || !value.startsWith("\"")) {
            return;
        }
        IxreZaJavaScriptBridge.getInstance().setWebViewName(viewName);
        IxreZaJavaScriptBridge.getInstance().sendPage(url, JsonParser.parseString(value).getAsString());
    }
}
