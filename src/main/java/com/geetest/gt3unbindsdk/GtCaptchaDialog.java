/*
 * Shows a captcha page in a WebView inside a Dialog and relays its outcome to a GtListener. The
 * constructor builds the web view and wires its load callbacks. It then loads ApiConfig.baseUrl
 * plus a query built from gt, challenge, language, type, server and timeout values. The page
 * reports back through the JsBridge methods registered under "JSInterface": gtReady shows the
 * dialog, gtCallBack reports validation, and gtClose and gt3Error dismiss it. setGtListener should
 * run right after construction, because every callback is dropped while the listener is null. The
 * context is cast to Activity in several places, so it must be one.
 */
package com.geetest.gt3unbindsdk;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class GtCaptchaDialog extends Dialog {
    private Context context;
    private String gt;
    private GtListener gtListener;
    private String challenge;
    private String apiServer;
    private String staticServers;
    private String product = "embed";
    private String language = "zh-cn";
    private String type;
    private String typeValue;
    private GT3GtWebView webView;
    private Boolean initialShowing = false;
    /**
     * Self reference used by the JsBridge runnables to test and show the dialog from inside
     * anonymous classes.
     */
    private Dialog dialog = this;
    private int timeout = 10000;
    private int dialogWidth;
    private int dialogHeight;
    private int widthPercent;
    /**
     * Starts false through initialShowing; show and dismiss flip it even when the underlying
     * Dialog call is skipped.
     */
    public Boolean showing = initialShowing;
    boolean cancelled = false;
    /**
     * Set by gtReady on the bridge thread; once true, web view onResult callbacks are no longer
     * forwarded.
     */
    boolean ready = false;
    private String query;

    public GtCaptchaDialog(Context context, String gt, String challenge, String api_server, String static_servers, String type, String typeValue, String language, int widthPercent, int timeout) {
        super(context);
        this.language = language;
        this.widthPercent = widthPercent;
        this.context = context;
        this.gt = gt;
        this.challenge = challenge;

        // An empty api_server falls back to ApiConfig.defaultApiServer.
        if (api_server.equals("") || api_server.length() == 0) {
            this.apiServer = ApiConfig.defaultApiServer;
        } else {
            this.apiServer = api_server;
        }

        // Square brackets are stripped so a list such as "[s1,s2]" is passed to the page as
        // "s1,s2".
        this.staticServers = static_servers.replace("[", "").replace("]", "");
        this.type = type;
        this.typeValue = typeValue;
        // The page starts loading here, before the dialog is shown, so gtReady can arrive while
        // the dialog is still hidden.
        initWebView(context, timeout);
    }

    private void initWebView(Context context, int timeout) {
        webView = new GT3GtWebView(context);
        webView.setTimeout(timeout);
        webView.setGtWebViewListener(new GT3GtWebView.GtWebViewListener() {
            @Override
            public void onLoadSuccess() {
                if (gtListener != null) {
                    gtListener.onLoadSuccess();
                }
            }

            @Override
            public void onTimeout() {
                if (gtListener != null) {
                    gtListener.onTimeout();
                }
            }

            // Results from the web view are only forwarded before the captcha reported ready
            @Override
            public void onResult(String status, Boolean result) {
                if (!ready) {
                    if (gtListener != null) {
                        gtListener.onResult(status, result);
                    }
                }
            }
        });
        // The same name is used in dismiss to unregister the bridge.
        webView.addJavascriptInterface(new JsBridge(), "JSInterface");

        // query
        query = "?"
                + "&gt=" + gt
                + "&challenge=" + challenge
                + "&lang=" + language
                + "&title=&"
                + type + "=" + typeValue
                + "&type=" + type
                + "&api_server=" + apiServer
                + "&static_servers=" + staticServers
                + "&width=100%"
                + "&timeout=" + timeout;

        dialogWidth = calculateWidth();
        dialogHeight = calculateHeight();

        String finalURL = ApiConfig.baseUrl + query;
        Log.i("GtDialog", "url: " + finalURL);

        // A failure to load or build the layer is reported as result "204u" with false instead of
        // being thrown from the constructor.
        try {
            webView.loadUrl(finalURL);
            webView.buildLayer();
        } catch (Exception e) {
            // This runs in the constructor, before setGtListener: report once the caller is done.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (gtListener != null) {
                    gtListener.onResult("204u", false);
                }
            });
        }
    }

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }

    private float getScreenDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Starts from the screen width in portrait, or three quarters of the height when height is the
     * shorter side, then takes 80%. If that is under 290 dp after rounding, it returns 289.5 dp in
     * pixels. Example at density 3: width 1080 gives 864 px, which is 288 dp, so it returns 868.
     * Width 1440 gives 1152 px, which is 384 dp, so 1152 is kept.
     */
    public int calculateWidth() {
        int screenHeight = ScreenUtils.getScreenHeight(getContext());
        int screenWidth = ScreenUtils.getScreenWidth(getContext());

        float screenDensity = getScreenDensity();
        int width = screenHeight < screenWidth ? screenHeight * 3 / 4 : screenWidth;
        width = (width * 4) / 5;

        return (int) ((width) / screenDensity + 0.5f) < 290 ? (int) (289.5f * screenDensity) : width;
    }

    /**
     * Always 500 dp converted to pixels, for example 1375 at density 2.75; the screen sizes read
     * here do not affect the result.
     */
    public int calculateHeight() {
        int screenHeight = ScreenUtils.getScreenHeight(getContext());
        int screenWidth = ScreenUtils.getScreenWidth(getContext());

        float screenDensity = getContext().getResources().getDisplayMetrics().density;
        return (int) (500 * screenDensity);
    }

    public void setGtListener(GtListener gtListener) {
        this.gtListener = gtListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature request must come before setContentView, otherwise the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(webView);
        dialogWidth = calculateWidth();
        // In portrait, width is dialogWidth and height is widthPercent of it, for example 868 px
        // at 50 gives 434; 0 means wrap content.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait mode
            LayoutParams params = webView.getLayoutParams();
            params.width = dialogWidth;
            if (widthPercent != 0) {
                params.height = (int) ((widthPercent / 100F) * params.width);
            } else {
                params.height = LayoutParams.WRAP_CONTENT;
            }
            webView.setLayoutParams(params);
        } else {
            // Landscape mode
            LayoutParams params = webView.getLayoutParams();
            params.height = dialogWidth;
            if (widthPercent != 0) {
                if (widthPercent > 100) {
                    params.width = (int) (dialogWidth / (widthPercent / 100f));
                } else {
                    params.width = dialogWidth;
                    params.height = (int) ((widthPercent / 100f) * params.width);
                }
            } else {
                params.width = LayoutParams.WRAP_CONTENT;
            }
            webView.setLayoutParams(params);
        }
    }

    /**
     * Reapplies the onCreate sizing rules for the current screen and orientation, but only while
     * the dialog is showing and the context has not been released.
     */
    public void updateLayout() {
        dialogWidth = calculateWidth();
        if (context != null && this.isShowing()) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait mode
                LayoutParams params = webView.getLayoutParams();

                params.width = dialogWidth;
                if (widthPercent != 0) {
                    params.height = (int) ((widthPercent / 100F) * params.width);
                } else {
                    params.height = LayoutParams.WRAP_CONTENT;
                }
                webView.setLayoutParams(params);
            } else {
                // Landscape mode
                LayoutParams params = webView.getLayoutParams();
                params.height = dialogWidth;
                if (widthPercent != 0) {
                    if (widthPercent > 100) {
                        params.width = (int) (dialogWidth / (widthPercent / 100f));
                    } else {
                        params.width = dialogWidth;
                        params.height = (int) ((widthPercent / 100f) * params.width);
                    }
                } else {
                    params.width = LayoutParams.WRAP_CONTENT;
                }
                webView.setLayoutParams(params);
            }
        }
    }

    /**
     * After this, show does nothing because context is null, and dismiss skips super.dismiss.
     */
    public void release() {
        context = null;
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
    }

    @Override
    public void show() {
        showing = true;
        // showing is already true even if the activity is finishing and the window is never shown.
        if (context != null && !((Activity) context).isFinishing()) {
            super.show();
        }

    }

    @Override
    public void dismiss() {
        // Tears down the web view before the window: it unregisters the bridge, detaches the view
        // from its parent, then destroys it. super.dismiss runs only while the activity is not
        // destroyed.
        showing = false;
        if (webView != null) {
            webView.removeJavascriptInterface("JSInterface");
            ViewGroup viewGroup = (ViewGroup) webView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        if (context != null && !((Activity) context).isDestroyed()) {
            super.dismiss();
        }
    }

    public void shake() {
        // Seventeen keyframes swing the view up to 4 px left and right, two full oscillations over
        // 500 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(webView, "translationX", 0, 2, 4, 2, 0, -2, -4, -2, 0, 2, 4, 2, 0, -2, -4, -2, 0);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Outcomes reach the caller through onResult for load state, onValidate for the captcha
     * answer, onRetry, onClose and onTimeout.
     */
    public interface GtListener {
        void onValidate(boolean passed, String gt3Msg);

        void onRetry();

        void onLoadSuccess();

        void onResult(String status, Boolean result);

        void onClose();

        void onTimeout();
    }

    /**
     * The page calls these methods on a thread other than the UI thread, so each one hands its
     * listener and dialog work to runOnUiThread.
     */
    public class JsBridge {

        @JavascriptInterface
        public void gtCallBack(String statusCode, final String message, String desc) {
            try {
                final int code = Integer.parseInt(statusCode);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 1) {
                            if (gtListener != null) {
                                gtListener.onValidate(true, message);
                            }
                        } else {
                            if (gtListener != null) {
                                gtListener.onValidate(false, message);
                            }
                        }
                    }
                });
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void gtClose() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed only if it is showing, but onClose is reported in
                    // either case.
                    if (dialog != null && dialog.isShowing()) {
                        dismiss();
                    }
                    if (gtListener != null) {
                        gtListener.onClose();
                    }
                }
            });
        }

        @JavascriptInterface
        public void gtReady() {
            if (!cancelled) {
                ready = true;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                        if (gtListener != null) {
                            gtListener.onResult("", true);
                        }
                    }
                });
            }

        }

        // Error code "21" additionally asks the listener to retry
        @JavascriptInterface
        public void gt3Error(String error) {
            Log.e("GtDialog", "gt3Error: " + error);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dismiss();
                    }

            // Malformed JSON, or a missing user_error or error_code key, ends in onResult with an
            // empty status and false.
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(error);

                if (gtListener != null) {
                    String user_error = jsonObject.getString("user_error");
                    // Letters are stripped from the code, so "abc21" becomes "21". The result
                    // status joins the user message and that code with "&split&".
                    String code = jsonObject.getString("error_code").replaceAll("[a-zA-Z]", "");
                    gtListener.onResult(user_error + "&split&" + code, false);
                    if ("21".equals(jsonObject.getString("error_code").replaceAll("[a-zA-Z]", ""))) {
                        gtListener.onRetry();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (gtListener != null) {
                    gtListener.onResult("", false);
                }
            }
                }
            });

        }

    }
}
