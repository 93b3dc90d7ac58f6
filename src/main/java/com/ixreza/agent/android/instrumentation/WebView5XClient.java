/*
 * Attaches the monitoring JavaScript bridge to Tencent X5 WebViews and injects the monitoring
 * script while pages load. addWebViewBridge registers the bridge under the name ixrezaJsBridge.
 * initJSMonitorX5 is driven by progress updates: it turns JavaScript on and evaluates the script
 * that JS.getJs builds for the current URL, at most ten times per load cycle. One static counter,
 * shared by every X5 WebView, enforces that limit and is reset by webViewPageFinished or when
 * progress reaches 100.
 */
package com.ixreza.agent.android.instrumentation;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.ixreza.agent.android.webview.JS;
import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;
import com.ixreza.core.AgentConfig;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

public class WebView5XClient {

    /**
     * Counts injections since the last reset, as one value for all X5 WebViews together.
     */
    private static int injectCount = 0;
    private static Logger logger = LogManager.getInstance();


    public static void addWebViewBridge(WebView webView) {

        // Both the agent and its WebView monitoring must be enabled, or nothing is registered; a
        // registration failure is only logged.
        if (AgentConfig.getInstance().isEnabled() && AgentConfig.getInstance().isWebViewEnabled()) {
            try {
                webView.addJavascriptInterface(IxreZaJavaScriptBridge.getInstance(), "ixrezaJsBridge");
            } catch (Exception e) {
                logger.error("add 5XWebViewBridge error:" + e);
            }
        }
    }

    public static void webViewPageFinished(WebView webView) {
        injectCount = 0;
    }


    public static void initJSMonitorX5(WebView view, int newProgress) {

        if (AgentConfig.getInstance().logEnabled.get()) {
            logger.debug("5Xwebview onProgressChanged，newProgress:" + newProgress);
        }

        if (AgentConfig.getInstance().isEnabled()) {
            if (!AgentConfig.getInstance().isWebViewEnabled()) {
                return;
            }
        } else {
            return;
        }

        if (view == null) {
            return;
        }
        try {
            String simpleName = view.getClass().getSimpleName();
            WebSettings settings = view.getSettings();
            // JavaScript is forced on, because the evaluated script needs it.
            if (settings.getJavaScriptEnabled()) {
                LogManager.getInstance().debug("javascript has enable!");
            } else {
                settings.setJavaScriptEnabled(true);
            }
            // Example: with progress events at 20, 40, 60 and so on, the first ten events each
            // inject and raise the count, and later events skip injection until a reset.
            if (injectCount < 10) {
                LogManager.getInstance().debug("start inject JS");
                IxreZaJavaScriptBridge.getInstance().setWebViewName(simpleName);
                try {
                    // The callback ignores the returned value, and the count rises even when
                    // evaluation throws.
                    view.evaluateJavascript("javascript:" + JS.getJs(view.getUrl()), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                    if (AgentConfig.getInstance().logEnabled.get()) {
                        logger.debug("5Xwebview inject js success");
                    }
                } catch (Throwable e) {
                    logger.exception("5Xwebview inject js failed", e);
                }
                injectCount++;
            }

            // The reset runs after the increment, so the event that reports 100 can still inject
            // if fewer than ten injections ran.
            if (newProgress >= 100) {
                injectCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
