/*
 * Posts WebView events onto a dedicated looper thread named "webviewHandler", where
 * WebViewMessageHandler passes them to the reporter given to start(). start() must run first: it
 * stores the callback, recreates and starts the thread as needed, and creates the handler that the
 * send methods post to. Each send method checks for a handler and a live thread, and otherwise
 * drops its input without queuing it. release() clears the callback and quits the thread's looper.
 */
package com.ixreza.agent.android.webview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.agent.android.util.NamedLooperThread;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

class WebViewMessenger {
    private LooperThread handlerThread;
    private Logger logger = LogManager.getLogger();

    /**
     * Read by WebViewMessageHandler at delivery time; while it is null, queued messages are not
     * reported.
     */
    WebViewErrorReporter callback;

    private Handler handler;

    // Package-level entry point to the private constructor.
    WebViewMessenger(byte unused) {
        this();
    }

    private WebViewMessenger() {
        this.handlerThread = new NamedLooperThread("webviewHandler");
    }

    public final void release() {
        callback = null;
        // The thread reference is dropped only when quitting succeeds; with it null, every send
        // method drops its input until start() runs again, while a failed quit leaves the thread
        // in place.
        if (handler != null && handlerThread != null) {
            if (handlerThread.quitLooper()) {
                handlerThread = null;
            }
        }
    }

    public final void start(WebViewErrorReporter callback) {
        this.callback = callback;

        try {
            // A thread dropped by release() is replaced with a new one here.
            if (this.handlerThread == null) {
                this.handlerThread = new NamedLooperThread("webviewHandler");
            }

            if (!this.handlerThread.isAlive()) {
                this.handlerThread.start();
            }

            // A new handler is made on every call, so messages already posted to an earlier
            // handler are still dispatched to that one.
            handler = new WebViewMessageHandler(this, this.handlerThread.getLooper());
        } catch (Throwable e) {
            e.printStackTrace();
            logger.error("start webview handler exception:", e);
        }
    }

    public final void sendJsError(JsErrorEvent jsErrorEvent) {
        if (handler != null && handlerThread != null && handlerThread.isAlive()) {
            // Code 0, with the event stored under "MetaJSError", the key the handler reads back.
            Message message = Message.obtain(handler);
            message.what = 0;
            Bundle data = new Bundle();
            data.putParcelable("MetaJSError", jsErrorEvent);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    public final void sendPage(WebViewPage page) {
        if (handler != null && handlerThread != null && handlerThread.isAlive()) {
            Message message = Message.obtain(handler);
            message.what = 1;
            Bundle data = new Bundle();
            data.putParcelable("MetaWebViewPage", page);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    public final void sendResource(WebViewResource resource) {
        if (handler != null && handlerThread != null && handlerThread.isAlive()) {
            // Resource and string payloads travel in message.obj instead of a Bundle.
            Message message = Message.obtain();
            message.what = 2;
            message.obj = resource;
            handler.sendMessage(message);
        }
    }

    public final void sendXhrData(String data) {
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            // The second logged value is null when the thread is missing; otherwise it shows
            // whether the thread is not alive.
            logger.debug("handle xhr data: send message fail,mHandler:" + handler + " , mHandlerThread:" + (handlerThread == null ? null : !handlerThread.isAlive()));
            logger.debug("handle xhr data: send message fail,xhr:\n" + data);
            return;
        }

        Message message = Message.obtain();
        message.what = 4;
        message.obj = data;
        handler.sendMessage(message);
    }

    public final void sendXhrUrl(String url) {
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            return;
        }

        Message message = Message.obtain();
        message.what = 3;
        message.obj = url;
        handler.sendMessage(message);
    }

    public final void sendWebViewError(WebViewErrorEvent webViewErrorEvent) {
        if (handler != null && handlerThread != null && handlerThread.isAlive()) {
            Message message = Message.obtain(handler);
            message.what = 6;
            Bundle data = new Bundle();
            data.putParcelable("MetaWebViewError", webViewErrorEvent);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    public final void sendJsMessage(String message) {
        // Empty messages are dropped here before posting, in addition to the handler's own check.
        if (StringUtils.isEmpty(message) || handler == null || handlerThread == null || !handlerThread.isAlive()) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = 5;
        msg.obj = message;
        handler.sendMessage(msg);
    }

}
