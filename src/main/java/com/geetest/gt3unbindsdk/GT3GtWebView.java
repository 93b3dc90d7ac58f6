package com.geetest.gt3unbindsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view for the captcha page: JavaScript on, and a load timeout. A page that finishes in time
 * gives onLoadSuccess and onShow; one that fails gives onResult("202", false); one that is still
 * loading when the timeout ends gives onTimeout and onResult("204", false); one that is destroyed
 * before any of these gives onCancel.
 */
public class GT3GtWebView extends WebView {
    private GtWebViewListener listener;
    private boolean finished;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!finished && listener != null) {
                finished = true;
                listener.onTimeout();
                listener.onResult("204", false);
            }
        }
    };

    public GT3GtWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (finished) {
                    return;
                }
                finished = true;
                handler.removeCallbacks(timeoutTask);
                if (listener != null) {
                    listener.onLoadSuccess();
                    listener.onShow();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && !finished) {
                    finished = true;
                    handler.removeCallbacks(timeoutTask);
                    if (listener != null) {
                        listener.onResult("202", false);
                    }
                }
            }
        });
    }

    /**
     * Starts (or restarts) the load timeout, in milliseconds.
     */
    public void setTimeout(int timeout) {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, timeout);
    }

    public void setGtWebViewListener(GtWebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        handler.removeCallbacks(timeoutTask);
        if (!finished && listener != null) {
            finished = true;
            listener.onCancel();
        }
        listener = null;
        super.destroy();
    }

    /**
     * Page events; each dialog overrides the ones it needs.
     */
    public abstract static class GtWebViewListener {
        public void onLoadSuccess() {
        }

        public void onShow() {
        }

        public void onCancel() {
        }

        public void onTimeout() {
        }

        public void onResult(String result, Boolean status) {
        }
    }
}
