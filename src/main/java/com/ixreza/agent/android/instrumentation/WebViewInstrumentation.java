/*
 * Hooks into Android WebViews to register a JavaScript bridge, inject monitoring script and report
 * load errors. setsetWebViewClient installs the app's client, adds a WebChromeClient that forwards
 * progress to setProgressChanged when the view has none, and injects the bridge.
 * setProgressChanged re-injects the bridge and evaluates the script from JS.getJs up to ten times
 * per load cycle. webViewPageFinished resets that shared counter and, when the bridge holds no
 * data for the URL yet, pulls it from the page's runtime and hands it to JSInstance. The error
 * callbacks turn WebView errors into WebViewErrorReporter reports.
 */
package com.ixreza.agent.android.instrumentation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.util.ReflectionWrapper;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.agent.android.webview.JS;
import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;
import com.ixreza.agent.android.webview.WebViewErrorEvent;
import com.ixreza.agent.android.webview.WebViewErrorReporter;
import com.ixreza.core.AgentConfig;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewInstrumentation {


    static Logger logger = LogManager.getInstance();
    /**
     * Counts script injections since the last page finish or full progress, as one value for all
     * WebViews.
     */
    private static int injectCount = 0;

    /**
     * Does nothing when either argument is null. Otherwise it sets the client before it touches
     * the chrome client and the bridge.
     */
    public static void setsetWebViewClient(WebView webView, WebViewClient webViewClient) {
        if (webView == null || webViewClient == null) {
            return;
        }
        webView.setWebViewClient(webViewClient);
        setWebViewWebChromeClient(webView);

        injectBridge(webView);
    }

    /**
     * Installs a progress-forwarding WebChromeClient only when the view has none. An existing
     * client is left as it is, so its progress events do not reach setProgressChanged.
     */
    private static void setWebViewWebChromeClient(WebView webView) {
        if (webView == null) {
            return;
        }
        if (AgentConfig.getInstance().isEnabled()) {
            if (!AgentConfig.getInstance().isWebViewEnabled()) {
                return;
            }
        } else {
            return;
        }

        // evaluateJavascript, which the forwarded progress path needs, exists from KitKat on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;

        if (AgentConfig.getInstance().logEnabled.get()) {
            logger.debug("webview  setWebChromeClient start...");
        }

        Object provider = null;
        WebChromeClient client = null;

        // WebView.getWebChromeClient() exists from API 26 on. Older versions read the client from
        // the provider's private fields.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                // Runs the view's private thread check first. Any failure is logged and ignored,
                // and the field lookup still runs.
                Method method = WebView.class.getDeclaredMethod("checkThread");
                method.setAccessible(true);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                logger.exception("invoke  webview.checkThread() exception", e);
            } catch (Throwable e) {
                logger.exception("invoke  webview.checkThread() exception", e);
            }

            // Follows mProvider, then mContentsClientAdapter, then mWebChromeClient. A null
            // provider or adapter throws, falls into the Throwable branch and leaves client null.
            try {
                Field mProviderField = WebView.class.getDeclaredField("mProvider");
                mProviderField.setAccessible(true);
                provider = mProviderField.get(webView);
                if (AgentConfig.getInstance().logEnabled.get()) {
                    logger.debug("webview WebChromeClient mProvider:" + provider);
                }
                Field mContentsClientAdapterField = provider.getClass().getDeclaredField("mContentsClientAdapter");
                mContentsClientAdapterField.setAccessible(true);
                Object mContentsClientAdapter = mContentsClientAdapterField.get(provider);


                Field mWebChromeClientField = mContentsClientAdapter.getClass().getDeclaredField("mWebChromeClient");

                mWebChromeClientField.setAccessible(true);

                client = (WebChromeClient) mWebChromeClientField.get(mContentsClientAdapter);
                if (AgentConfig.getInstance().logEnabled.get()) {
                    logger.debug("WebChromeClient get from  system reflect");
                }

            } catch (IllegalAccessException e) {
                logger.exception("mProvider.getWebChromeClient() exception", e);
            } catch (NoSuchFieldException e) {
                // A missing field returns before any client is installed. Access or other errors
                // fall through with client null, so a new client is set.
                logger.exception("mProvider.getWebChromeClient() exception", e);
                return;
            } catch (Throwable e) {
                logger.exception("mProvider.getWebChromeClient() exception", e);
            }
        } else {
            client = webView.getWebChromeClient();
            if (AgentConfig.getInstance().logEnabled.get()) {
                logger.debug("webview WebChromeClient get from  system declare api");
            }
        }


        if (client == null) {
            if (AgentConfig.getInstance().logEnabled.get()) {
                logger.warn("get old WebChromeClient is null");
                logger.debug("webview setWebChromeClient success");
            }
            try {
                // The anonymous client keeps the default behaviour and also feeds every progress
                // value into setProgressChanged.
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);

                        WebViewInstrumentation.setProgressChanged(view, newProgress);
                    }
                });
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Runs on each progress event, so it must tolerate being repeated on the same view.
     */
    private static void injectBridge(WebView webView) {
        if (AgentConfig.getInstance().logEnabled.get()) {
            logger.debug("webview onPageStart");
        }

        // A forced injection skips the enabled, WebView-enabled and KitKat checks, but a null view
        // still returns.
        if (!AgentConfig.getInstance().isBridgeInjectionForced()) {
            if (!AgentConfig.getInstance().isEnabled() || !AgentConfig.getInstance().isWebViewEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return;
            }
        }

        if (webView == null) {
            return;
        }


        // Removes these three named interfaces before the bridge is added. Failures are swallowed.
        try {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        } catch (Throwable ignored) {
        }

        String url = webView.getUrl();
        WebSettings settings = webView.getSettings();

        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("file://")) {
                settings.setJavaScriptEnabled(false);
            } else {
                settings.setJavaScriptEnabled(true);
            }
        }

        try {
            // Registers the bridge on the internal provider through reflection. If that throws for
            // any reason, the public addJavascriptInterface is tried instead, and its failure is
            // ignored.
            Object provider = new ReflectionWrapper(webView).field("mProvider").ofClass(WebView.class).getAs(Object.class);
            new ReflectionWrapper(provider)
                    .method("addJavascriptInterface", Object.class, String.class)
                    .invoke(Object.class, IxreZaJavaScriptBridge.getInstance(), "ixrezaJsBridge");
        } catch (Throwable e) {
            try {
                webView.addJavascriptInterface(IxreZaJavaScriptBridge.getInstance(), "ixrezaJsBridge");
            } catch (Throwable ignored) {
            }

        }
    }


    public static void webViewPageFinished(WebView webView, String url) {
        // Reset first, so the next load starts with a fresh injection budget even when the checks
        // below return early.
        injectCount = 0;
        if (AgentConfig.getInstance().logEnabled.get()) {
            logger.debug("webview onPageFinished，url:" + url);
        }

        // An empty URL, a disabled agent or disabled WebView monitoring ends the method here.
        if (!StringUtils.isEmpty(url)) {
            if (AgentConfig.getInstance().isEnabled()) {
                if (!AgentConfig.getInstance().isWebViewEnabled()) {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // If the bridge already holds data for this URL, there is nothing to fetch and only the
        // cleanup runs. Each branch below ends by clearing the URL's pending data.
        if (!IxreZaJavaScriptBridge.getInstance().isPageDataBeforePageFinish(url)) {
            if (AgentConfig.getInstance().logEnabled.get()) {
                logger.warn("webview onPageFinished，evaluateJavascript get data");
            }
            // Drops this URL's exception page data before a new fetch.
            IxreZaJavaScriptBridge.getInstance().removeExceptionPageData(url);
            // Only http, https and file pages are queried. Other schemes skip straight to cleanup.
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
                // Escape the URL so it stays inside the JS string literal
                String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
                // The name is captured now because the callback runs later.
                final String webViewName = webView.getClass().getSimpleName();
                // Calls getData only when the page defines it. Example: for the URL a'b the script
                // receives 'a\'b'.
                webView.evaluateJavascript("javascript:if(window._ky_runtime&&window._ky_runtime.getData)" +
                                "window._ky_runtime.getData('" + escapedUrl + "')",
                        new ValueCallback<String>() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onReceiveValue(String value) {
                                //This api need android 4.4 or above
                                try {
                                    // The callback runs after onPageFinished has returned. It uses
                                    // the name of the view that evaluated the script.
                                    JSInstance.inject(webViewName, value, url);
                                    if (AgentConfig.getInstance().logEnabled.get()) {
                                        logger.debug("webview evaluateJavascript handled:" + url);
                                    }
                                } catch (Exception e) {
                                    if (AgentConfig.getInstance().logEnabled.get()) {
                                        logger.exception("webview compressData:", e);
                                    }
                                } finally {
                                    // The finally block clears the data whether or not the inject
                                    // succeeded.
                                    IxreZaJavaScriptBridge.getInstance().clearPageDataBeforePageFinished(url);
                                }
                            }
                        });
            } else {
                IxreZaJavaScriptBridge.getInstance().clearPageDataBeforePageFinished(url);
            }
        } else {
            if (AgentConfig.getInstance().logEnabled.get()) {
                logger.debug("webview onPageFinished，no need evaluateJavascript");
            }
            IxreZaJavaScriptBridge.getInstance().clearPageDataBeforePageFinished(url);
        }
    }


    /**
     * Called on every progress change from the chrome client this class installs.
     */
    public static void setProgressChanged(WebView webView, int newProgress) {
        if (AgentConfig.getInstance().progressLogEnabled.get()) {
            logger.debug("webview onProgressChanged，newProgress:" + newProgress);
        }
        if (AgentConfig.getInstance().isEnabled()) {
            if (!AgentConfig.getInstance().isWebViewEnabled()) {
                return;
            }
        } else {
            return;
        }

        if (webView == null) {
            return;
        }
        // Re-injects the bridge before the KitKat and JavaScript checks, so it is added even when
        // no script follows.
        injectBridge(webView);

        String simpleName = webView.getClass().getSimpleName();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        WebSettings settings = webView.getSettings();

        if (!settings.getJavaScriptEnabled()) {
            return;
        }

        // Passes the current URL to the bridge before any injection.
        IxreZaJavaScriptBridge.getInstance().setProgressUrl(webView.getUrl());

        // Example: the first ten progress events inject the script. The eleventh waits until
        // progress reaches 100 or the page finishes.
        if (injectCount < 10) {
            IxreZaJavaScriptBridge.getInstance().setWebViewName(simpleName);
            try {
                // The script is run through reflection with a null callback. Failures are logged
                // only when progress logging is on, and the count still rises.
                Method method = WebView.class.getDeclaredMethod("evaluateJavascript", String.class, ValueCallback.class);
                method.setAccessible(true);
                method.invoke(webView, "javascript:" + JS.getJs(webView.getUrl()), null);
                if (AgentConfig.getInstance().progressLogEnabled.get()) {
                    logger.debug("webview inject js success");
                }
            } catch (Throwable e) {
                if (AgentConfig.getInstance().progressLogEnabled.get()) {
                    logger.exception("webview inject js failed", e);
                }
            }
            injectCount++;
        }

        // The reset follows the increment, so the event at 100 can itself still inject.
        if (newProgress >= 100) {
            injectCount = 0;
        }
    }


    /**
     * Legacy error overload. It reports only below API 23, where the failing URL and code come
     * directly as arguments.
     */
    public static void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (AgentConfig.getInstance().logEnabled.get()) {
                    logger.debug("webview onReceivedError errorCode = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);
                }
                // The detail string carries both the current and the original URL of the view.
                WebViewErrorReporter.report(failingUrl, errorCode, "\nwebview url = " + view.getUrl() + ", orgUrl = " + view.getOriginalUrl());
            }
        } catch (Exception e) {
            logger.exception("webview onReceivedError below 23 error", e);
        }
    }

    /**
     * Resource-based overload for API 23 and later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        try {
            if (AgentConfig.getInstance().logEnabled.get()) {
                logger.debug("webview onReceivedError errorCode = " + error.getErrorCode() + ", description = "
                        + error.getDescription() + ", url = " + request.getUrl() + " , RequestHeader" + request.getRequestHeaders());
            }

            String address = "\nwebview url = " + view.getUrl() + ", orgUrl = " + view.getOriginalUrl();
            String requestUrl = request.getUrl().toString();
            int errorCode = error.getErrorCode();
            String requestHeader = request.getRequestHeaders().toString();

            // Host lookup failures are not reported.
            if (errorCode != WebViewClient.ERROR_HOST_LOOKUP) {
                int requestHeaderDataSize = 0;

                // Calculate requestHeaderDataSize
                if (!StringUtils.isEmpty(requestHeader)) {
                    // The size is the byte length of the header map's toString in the default
                    // charset. An empty string gives 0.
                    requestHeaderDataSize = requestHeader.getBytes().length;
                }

                // Map error to ixreZa standard error code
                int ixreZaErrorCode = ActivityTracker.mapSocketError(errorCode);
                // The raw WebView code is converted by ActivityTracker.mapSocketError before
                // reporting.
                WebViewErrorReporter.report(new WebViewErrorEvent(requestUrl, ixreZaErrorCode, requestHeader + address, requestHeaderDataSize));
            }
        } catch (Exception e) {
            logger.exception("webview onReceivedError since 23 error", e);
        }
    }

    /**
     * Reports HTTP responses whose status is an error, with request and response header sizes.
     */
    @SuppressLint("NewApi")
    public static void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        try {
            if (AgentConfig.getInstance().logEnabled.get()) {
                logger.debug("webview onReceivedHttpError errorCode = " + errorResponse.getStatusCode() + ", description = "
                        + errorResponse.getReasonPhrase() + ", url = " + request.getUrl() + " , RequestHeader" + request.getRequestHeaders()
                        + ", mimeType = " + errorResponse.getMimeType() + ", ResponseHeader" + errorResponse.getResponseHeaders() + ", InputStream = " + errorResponse.getData());
            }

            String address = "\nwebview url = " + view.getUrl() + ", orgUrl = " + view.getOriginalUrl();
            String requestUrl = request.getUrl().toString();
            int errorCode = errorResponse.getStatusCode();
            String requestHeader = request.getRequestHeaders().toString();
            String responseHeader = errorResponse.getResponseHeaders().toString();
            String mimeType = errorResponse.getMimeType();

            // Only statuses 400 and above are reported, for example 404 or 503.
            if (errorCode >= 400) {
                int requestHeaderDataSize = 0;
                int responseHeaderDataSize = 0;

                // Calculate requestHeaderDataSize
                if (!StringUtils.isEmpty(requestHeader)) {
                    requestHeaderDataSize = requestHeader.getBytes().length;
                }

                // Calculate responseHeaderDataSize
                if (!StringUtils.isEmpty(responseHeader)) {
                    responseHeaderDataSize = responseHeader.getBytes().length;
                }

                // Unlike onReceivedError, the raw HTTP status is reported without mapping.
                WebViewErrorReporter.report(new WebViewErrorEvent(requestUrl, errorCode, requestHeader + address, requestHeaderDataSize, responseHeader, responseHeaderDataSize, mimeType));
            }
        } catch (Exception e) {
            logger.exception("webview onReceivedHttpError error", e);
        }
    }

    /**
     * Only reports the error and leaves the handler untouched.
     */
    public static void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            if (AgentConfig.getInstance().logEnabled.get()) {
                logger.debug("webview onReceivedSslError errorCode = " + error.getPrimaryError() + ", url = " + error.getUrl());
            }
            String address = "\nwebview url = " + view.getUrl() + ", orgUrl = " + view.getOriginalUrl();
            // The report uses the certificate error's primary code and URL.
            WebViewErrorReporter.report(error.getUrl(), error.getPrimaryError(), address);
        } catch (Exception e) {
            logger.exception("webview onReceivedSslError error", e);
        }
    }
}
