/*
 * Shows one full-screen WebView that loads the address passed in the intent extra keyed by url.
 * onCreate builds the WebView in code, fixes its text zoom, loads the target and then attaches a
 * WebViewClient. Each callback of that client runs the default behavior first and then forwards
 * its arguments to WebViewInstrumentation. The lifecycle overrides report to ActivityInfo and
 * AppStaticUtils around their super calls, in the same order as the splash screen.
 */
package com.obtarel.wzl;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ixreza.agent.android.harvest.ActivityInfo;
import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.ixreza.agent.android.instrumentation.Instrumented;
import com.ixreza.agent.android.instrumentation.WebViewInstrumentation;

@Instrumented
public class WebContentActivity extends AppCompatActivity {
    /**
     * Intent extra key under which callers pass the page address; onCreate reads it with
     * getStringExtra.
     */
    public static final String url = "URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);


        // The WebView is built in code rather than from a layout, and MATCH_PARENT in both
        // directions makes it fill the activity.
        WebView webView = new WebView(this);
        //设置WebView全屏的
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        //屏蔽字体调节
        WebSettings webSettings = webView.getSettings();
        //预先设置好文字大小
        webSettings.setTextZoom(100);
        // setTextZoom(100) above keeps page text at 100% scale regardless of the system font size
        // setting.
        this.setContentView(webView);
        String targetUrl = this.getIntent().getStringExtra(url);
        // The page load is requested here, before the client below is attached.
        webView.loadUrl(targetUrl);


        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                WebViewInstrumentation.webViewPageFinished(webView, url);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                WebViewInstrumentation.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                WebViewInstrumentation.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                WebViewInstrumentation.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling called here cancels the request, and the error is then
                // reported.
                super.onReceivedSslError(view, handler, error);
                WebViewInstrumentation.onReceivedSslError(view, handler, error);
            }
        };

        if (!(webView instanceof WebView)) {
            webView.setWebViewClient(webViewClient);
        } else {
            // webView is declared as a WebView, so this branch is the one taken: the client is
            // passed to WebViewInstrumentation.setsetWebViewClient instead of to setWebViewClient.
            WebViewInstrumentation.setsetWebViewClient(webView, webViewClient);
        }
        // Ends the onCreate trace, which covers view setup, the load request and client
        // registration.
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        // The pause is reported before super.onPause, while the finish and stop reports come after
        // their super calls.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppStaticUtils.onAppRestart(getClass().getName());
    }

    @Override
    public void onResume() {
        // The resume trace wraps super.onResume, followed by the load-ended report.
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
        AppStaticUtils.onAppLoadEnded(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop(){
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
