/*
 * Delivers WebView events posted by WebViewMessenger on its looper thread to the messenger's
 * current callback, choosing the report method by message code. Codes 0, 1 and 6 carry a
 * Parcelable in the message Bundle, while codes 2 to 5 carry their payload in message.obj. The
 * callback is read from the owner when each message runs, so messages still queued after release()
 * nulls it are not reported.
 */
package com.ixreza.agent.android.webview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixreza.agent.android.util.StringUtils;

final class WebViewMessageHandler extends Handler {

    private WebViewMessenger owner;

    WebViewMessageHandler(WebViewMessenger messenger, Looper looper) {
        super(looper);
        owner = messenger;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == 1) {
            WebViewPage page = null;
            // Reading the parcel or reporting may throw; the catch drops the page silently, as the
            // JS error and WebView error branches also do.
            try {
                page = message.getData().getParcelable("MetaWebViewPage");
                if (owner.callback != null) {
                    owner.callback.reportPage(page);
                }
            } catch (Throwable e) {
            }
            return;
        }

        if (message.what == 0) {
            Bundle data = message.getData();
            JsErrorEvent error = null;
            try {
                error = data.getParcelable("MetaJSError");
                if (owner.callback != null) {
                    owner.callback.reportJsError(error);
                    return;
                }
                return;
            } catch (Throwable e) {
                return;
            }
        }

        if (message.what == 2) {
            // A null resource, or one with an empty url, is not reported.
            WebViewResource resource = (WebViewResource) message.obj;
            if (resource != null) {
                if (StringUtils.isEmpty(resource.url) || owner.callback == null) {
                    return;
                }

                owner.callback.reportResource(resource);
                return;
            }
            return;
        }

        if (message.what == 5) {
            String jsMessage = (String) message.obj;
            if (!StringUtils.isEmpty(jsMessage) && owner.callback != null) {
                owner.callback.reportJsMessage(jsMessage);
                return;
            }
            return;
        }

        if (message.what == 4) {
            String xhr = (String) message.obj;
            if (!StringUtils.isEmpty(xhr) && owner.callback != null) {
                owner.callback.reportXhrData(xhr);
                return;
            }
            return;
        }

        if (message.what == 3) {
            String url = (String) message.obj;
            if (!StringUtils.isEmpty(url) && owner.callback != null) {
                owner.callback.reportXhrUrl(url);
                return;
            }
            return;
        }

        if (message.what == 6) {
            try {
                WebViewErrorEvent webViewErrorEvent = message.getData().getParcelable("MetaWebViewError");
                // Unlike code 0, this branch requires a non-null event with a non-empty error
                // message before reporting.
                if (webViewErrorEvent != null
                        && !StringUtils.isEmpty(webViewErrorEvent.errorMessage)
                        && owner.callback != null) {
                    owner.callback.reportWebViewError(webViewErrorEvent);
                    return;
                }
                return;
            } catch (Throwable e) {
            }
        }
    }

}
