/*
 * Shows a dialog that loads a remote verification page in a web view and reports what happens to a
 * BindListener. setBindInfo stores the server parameters and calls loadGtPage, which builds the
 * query string, sizes the dialog and starts loading. It also registers JsBridge and a web view
 * listener. The page calls back through JsBridge: gtReady makes the web view the content and sizes
 * it, while the other bridge methods forward outcomes. The loaded, ready and pending flags,
 * guarded by the synchronized claimResult and claimReady, decide whether a web view result or the
 * page's ready signal wins for each load. onCreate shows a waiting layout, and showSuccess and
 * showOvertime swap in their own layouts and dismiss themselves after a delay.
 */
package com.geetest.gt3unbindsdk.Bind;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.geetest.gt3unbindsdk.ApiConfig;
import com.geetest.gt3unbindsdk.GT3GtWebView;
import com.geetest.gt3unbindsdk.Gt3GeetestTestMsg;
import com.geetest.gt3unbindsdk.ScreenUtils;
import com.geetest.sdk.R;

import org.json.JSONObject;

public class GT3BindDialog extends Dialog {
    private String gt;
    private String challenge;
    private String bindMode = "embed";
    /**
     * Sent as the lang query parameter; the exact value "en" also switches the wait and success
     * texts to English, so set it before the dialog is created or showSuccess runs.
     */
    private String language = "zh-cn";
    private String url;
    private String apiServer;
    private String staticServers;
    private String paramName;
    private String paramValue;
    private Boolean shownFlag = false;
    /**
     * Set true by show only when it actually displays, and set false by dismiss and hide;
     * shownFlag supplies only the initial false.
     */
    public Boolean shown = shownFlag;
    /**
     * Set when claimResult accepts a web view result; while it is true, show does nothing and
     * claimReady rejects the page's ready signal.
     */
    boolean loaded = false;
    /**
     * Set when gtReady passes claimReady; from then on claimResult rejects every web view result.
     */
    boolean ready = false;
    /**
     * Reset to true only by loadGtPage and cleared by the first accepted result, so each load lets
     * at most one web view result through; dismiss and hide leave it unchanged.
     */
    boolean pending = true;

    private GT3GtWebView webView;
    private TextView messageText;
    private TextView codeText;
    private View overtimeView;
    private RelativeLayout overtimeLayout;
    private RelativeLayout waitLayout;
    private View waitView;
    private View successView;
    private RelativeLayout successLayout;

    /**
     * The same object as this; delayed runnables test it with isShowing so that they dismiss only
     * a dialog still on screen.
     */
    private Dialog dialogRef = this;

    private Context context;
    /**
     * Computed in loadGtPage and reused by resizeWebView and gtReady, both as the portrait width
     * and as the landscape height.
     */
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Page height as a percentage of the dialog width, taken from BindInfo; 0 leaves the height to
     * the content.
     */
    private int heightRatio;

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The web view is created here with wrap-content params, so resizeWebView and gtReady can read
     * its layout params before any sizing has happened.
     */
    public GT3BindDialog(Context context) {
        super(context);
        this.context = context;

        Log.i("Timessss","进了webview");
        webView = new GT3GtWebView(context);
        ViewGroup.LayoutParams webviewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        webView.setLayoutParams(webviewLayoutParams);
    }

    /**
     * Does nothing once release has cleared context or while the dialog is hidden. The value
     * compared below is the orientation constant. Portrait example: dialogWidth 864 and
     * heightRatio 50 give 864 x 432. gtReady repeats this sizing inline, so keep the two in step.
     */
    public void resizeWebView() {
        if (context == null || !isShowing()) {
            return;
        }
        int screenWidth = context.getResources().getConfiguration().orientation;
        if (screenWidth == Configuration.ORIENTATION_PORTRAIT) {
            ViewGroup.LayoutParams webviewLayoutParams = webView.getLayoutParams();
            webviewLayoutParams.width = dialogWidth;
            if (heightRatio != 0) {
                webviewLayoutParams.height = (int) ((heightRatio / 100.0F) * dialogWidth);
            } else {
                webviewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            webView.setLayoutParams(webviewLayoutParams);
        } else {
            // Landscape starts from a square of dialogWidth. With ratio 150 the width becomes 864
            // / 1.5 = 576 at height 864; with ratio 80 it becomes 864 wide and (int) 691.2 = 691
            // high.
            ViewGroup.LayoutParams webviewLayoutParams = webView.getLayoutParams();
            webviewLayoutParams.height = dialogWidth;
            if (heightRatio != 0) {
                if (heightRatio > 100) {
                    webviewLayoutParams.width = (int) (dialogWidth / (heightRatio / 100.0F));
                } else {
                    webviewLayoutParams.width = dialogWidth;
                    webviewLayoutParams.height = (int) ((heightRatio / 100.0F) * dialogWidth);
                }
            } else {
                webviewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            webView.setLayoutParams(webviewLayoutParams);
        }
    }

    //加载验证页面
    private void loadGtPage(int timeOut) {
        Log.i("Timessss","进了webview");
        // Each load reopens the result window, so claimResult accepts exactly one result for this
        // page.
        loaded=false;
        pending = true;
        // The query string starts with "?&". paramName appears twice, as its own key and as type:
        // paramName "a" with paramValue "b" yields "&a=b&type=a". The width is fixed at 100% and
        // the timeout is the caller's value.
        url = "?&gt=" + gt + "&challenge=" + challenge + "&lang=" + language + "&title=&" + paramName + "=" + paramValue
                + "&type=" + paramName + "&api_server=" + apiServer + "&static_servers=" + staticServers + "&width=100%" + "&timeout=" + timeOut;

        // Sizes are computed before the page can signal ready, because gtReady sizes the web view
        // from dialogWidth.
        dialogWidth = computeWidth();
        dialogHeight = computeHeight();
        String fullUrl = ApiConfig.BIND_PAGE_URL + url;
        Log.i("GtDialog", "url: " + fullUrl);
        if (null != webView) {
            try {
                webView.loadUrl(fullUrl);
                webView.buildLayer();
                // The page reaches gtCallBack, gtClose, gtReady and gt3Error through the object
                // named JSInterface.
                webView.addJavascriptInterface(new JsBridge(), "JSInterface");
                webView.setTimeout(timeOut);
                // The listener field is read when each event fires, so a listener set after
                // loading still receives events.
                webView.setGtWebViewListener(new GT3GtWebView.GtWebViewListener() {
                    @Override
                    public void onShow() {
                        if (gtListener != null) {
                            gtListener.onShow();
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (gtListener != null) {
                            gtListener.onCancel();
                        }
                    }

                    @Override
                    public void onResult(String jsonString, Boolean result) {
                        // Only the first result of a load is forwarded, and none once the page has
                        // signalled ready.
                        if (claimResult()) {
                            if (gtListener != null) {
                                gtListener.onResult(jsonString, result);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A failure anywhere in the setup is reported as the string "204u" with status
                // false, without going through claimResult.
                if (gtListener != null) {
                    Log.i("Timessss","webview加载出错 204u");
                    gtListener.onResult("204u", false);
                }
            }
        }
    }

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }

    /**
     * Synchronized together with claimReady, so a result and a ready signal arriving on different
     * threads cannot both win. Starting from ready=false and pending=true, the first call returns
     * true and sets loaded; a second call sees pending false and returns false.
     */
    private synchronized boolean claimResult() {
        if (ready || !pending) {
            return false;
        }
        loaded = true;
        pending = false;
        return true;
    }

    /**
     * Fails only once a result has been claimed. It does not test ready, so each gtReady that
     * comes before a result passes again.
     */
    private synchronized boolean claimReady() {
        if (loaded) {
            return false;
        }
        ready = true;
        return true;
    }

    private float getDensity() {
        Context context = getContext();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.density;
    }

    /**
     * Portrait example, 1080x1920 at density 3: 1080 * 3 / 4 = 810, then * 4 / 5 = 648, which is
     * 216 dp, below 290, so the width becomes (int) (289.5 * 3) = 868. Landscape example,
     * 1920x1080 at density 2.625: 1080 * 4 / 5 = 864, which is 329 dp after rounding, so it stays
     * 864.
     */
    private int computeWidth() {
        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        int screenHeight = ScreenUtils.getScreenHeight(getContext());
        float density = getDensity();
        int dialogWidth=0;
        if (screenWidth < screenHeight) {
            dialogWidth = screenWidth * 3 / 4;
        } else {
            dialogWidth = screenHeight;
        }
        dialogWidth = dialogWidth * 4 / 5;
        if ((int) ((dialogWidth / density) + 0.5f) < 290) {
            dialogWidth = (int) (289.5f * density);
        }
        return dialogWidth;
    }

    /**
     * Returns a fixed 500 dp in pixels, for example 1500 at density 3, whatever the screen size.
     */
    private int computeHeight() {
        int screenW = ScreenUtils.getScreenWidth(getContext());
        int screenH = ScreenUtils.getScreenHeight(getContext());
        Context context = getContext();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return (int) (500.0f * dm.density);
    }

    private GT3GifView waitGifView;

    private BindListener gtListener;

    /**
     * onResult carries web view results, gtReady's empty success, gt3Error details and the "204u"
     * load failure. onCallBack comes from gtCallBack, onClose from gtClose, onSuccess from the
     * success animation, and onTimeout from showOvertime with code "21".
     */
    public interface BindListener {
        void onSuccess();

        void onResult(String result, Boolean status);

        void onCallBack(boolean b, String message);

        void onTimeout();

        void onCancel();

        void onShow();

        void onClose();
    }

    public void setGtListener(BindListener gtListener) {
        this.gtListener = gtListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is removed next, before any content view is set, which is the order
        // Android requires.
        super.onCreate(savedInstanceState);
        //去掉安卓默认的title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //等待框widget部分
        setContentView(R.layout.gt3_wait_progressdialog);

        // 刚显示的时候
        waitLayout = (RelativeLayout) findViewById(R.id.gt3_wait_ll);
        // The GIF view is initialized before its resource is set to the shared default logo.
        waitGifView = (GT3GifView) findViewById(R.id.gt3_wait_iv);
        waitGifView.init();

        BindDefaults bindDefaults = new BindDefaults();
        waitGifView.setGifResource(bindDefaults.getLogoRes());

        // Only the exact string "en" changes the texts; any other value keeps the layout's own
        // strings.
        if ("en".equals(language)) {
            TextView tv1 = (TextView) findViewById(R.id.gt3_wait_tv2);
            TextView tv2 = (TextView) findViewById(R.id.gt3_wait_tvvv);
            tv1.setText("Intelligent Verification");
            tv2.setText("Geetest provides technical support");
        }

        waitView = findViewById(R.id.gt3_wait_view1);

        // A new BindState reads the shared static flag. INVISIBLE hides the views but keeps their
        // space in the layout.
        BindState bindState = new BindState();
        if (bindState.getEnabled()) {
            waitLayout.setVisibility(View.VISIBLE);
            waitView.setVisibility(View.VISIBLE);
        } else {
            waitLayout.setVisibility(View.INVISIBLE);
            waitView.setVisibility(View.INVISIBLE);
        }
    }

    //成功验证画面部分
    public void showSuccess() {
        // Replacing the content view detaches the web view from the dialog; the fields below then
        // refer to the views of the success layout.
        setContentView(R.layout.gt3_success_progressdialog);
        successView = findViewById(R.id.gt3_success_view2);
        successLayout = (RelativeLayout) findViewById(R.id.gt3_success_lll);

        if ("en".equals(language)) {
            TextView tv1 = (TextView) findViewById(R.id.gt3_success_tv1);
            TextView tv2 = (TextView) findViewById(R.id.gt3_success_tvvv);
            tv1.setText("Success");
            tv2.setText("Geetest provides technical support");
        }

        BindState bindState = new BindState();
        if (bindState.getEnabled()) {
            successLayout.setVisibility(View.VISIBLE);
            successView.setVisibility(View.VISIBLE);
        } else {
            successLayout.setVisibility(View.INVISIBLE);
            successView.setVisibility(View.INVISIBLE);
        }

        GT3View success = (GT3View) findViewById(R.id.gt3_success_iv);
        success.play();
        //成功后的回调
        success.setGtListener(new GT3View.GtListener() {
            @Override
            public void onSuccess() {
                // The Handler runs on the calling thread's looper. The dismiss happens 1000 ms
                // later and only if the dialog is still showing, while onSuccess is delivered at
                // once.
                Handler handle = new Handler();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        if (null != dialogRef && dialogRef.isShowing()) {
                            dismiss();
                        }
                    }
                };
                handle.postDelayed(run, 1000);
                if (gtListener != null) {
                    gtListener.onSuccess();
                }
            }
        });
    }

    //后端返回的验证信息
    public void setBindInfo(BindInfo captchaType, int timeout) {
        // Stores every value that loadGtPage puts into the query string, then starts loading; this
        // can happen before show, so the page may be ready by the time the dialog appears.
        gt = captchaType.getGt();

        challenge = captchaType.getChallenge();
        // An empty server string falls back to the configured default.
        if (captchaType.getApiServer().equals("") || captchaType.getApiServer().length() == 0) {
            apiServer = ApiConfig.DEFAULT_API_SERVER;
        } else {
            apiServer = captchaType.getApiServer();
        }

        //处理静态链接
        staticServers = captchaType.getStaticServers().replace("[", "").replace("]", "");
        paramName = captchaType.getParamName();
        paramValue = captchaType.getParamValue();
        heightRatio = captchaType.getHeightRatio();

        loadGtPage(timeout);
    }

    //验证成功后,销毁该页面
    public void release() {
        // After this, dismiss only resets the flags: with context null it skips super.dismiss, and
        // with webView null it skips the web view teardown.
        context = null;
        if (null != webView) {
            webView.destroy();
        }
        webView = null;
    }

    @Override
    public void show() {
        // When a web view result has already been claimed, the dialog is not shown and shown stays
        // false.
        if(!loaded) {
            shown = true;
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Clears shown, loaded and ready, but not pending, so a later result for the same load is
        // still rejected.
        shown = false;
        loaded = false;
        ready =false;
        if (null != webView) {
            // The bridge is removed and the view detached before destroy. The field keeps the
            // destroyed view; only release sets it to null.
            webView.removeJavascriptInterface("JSInterface");
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        // context must be an Activity. The real dismiss is skipped once that Activity is destroyed
        // or release has cleared context.
        if (null != context && !((Activity) context).isDestroyed()) {
            super.dismiss();
        }
    }

    @Override
    public void hide() {
        shown = false;
        loaded = false;
        ready =false;
        super.hide();
    }

    public void shake() {
        // 摇动
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(webView, "translationX", 0, 2, 4, 2, 0, -2, -4, -2, 0,
                2, 4, 2, 0, -2, -4, -2, 0);
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    /**
     * All view work is posted to the Activity's UI thread, so this can be called from the bridge
     * thread. code is used twice: its digits fill codeText, which is then hidden, and its raw
     * value chooses the message. For example, "204u" shows "204" in codeText but keeps the given
     * message, because it is not equal to "204".
     */
    public void showOvertime(final String message, final String code) {

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.gt3_overtime_progressdialog);
                overtimeView = findViewById(R.id.gt3_ot_view3);
                overtimeLayout = (RelativeLayout) findViewById(R.id.gt3_ot_llll);
                codeText = (TextView) findViewById(R.id.tv_test_geetest_cord);
                messageText = (TextView) findViewById(R.id.gt3_ot_tv1);

                codeText.setText(code.replaceAll("[a-zA-Z]", ""));
                codeText.setVisibility(View.GONE);
                // "202" and "204" replace the caller's message with the standard overtime text.
                if ("202".equals(code) || "204".equals(code)) {
                    messageText.setText(new Gt3GeetestTestMsg().getOvertime());
                } else {
                    messageText.setText(message);
                }

                BindState bindState = new BindState();
                if (bindState.getEnabled()) {
                    overtimeLayout.setVisibility(View.VISIBLE);
                    overtimeView.setVisibility(View.VISIBLE);
                } else {
                    overtimeLayout.setVisibility(View.INVISIBLE);
                    overtimeView.setVisibility(View.INVISIBLE);
                }
                // release may clear context after this runnable was posted; in that case no
                // automatic dismiss is scheduled.
                if ((Activity) context == null) {
                    return;
                }
                //跳转时间
                final Activity activity = (Activity) context;
                // A plain thread waits 2000 ms and posts back through the captured activity, so a
                // later release does not affect the dismiss.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != dialogRef && dialogRef.isShowing()) {
                                        dismiss();
                                    }
                                    // Only the exact code "21" reports a timeout, and it does so
                                    // after the dialog is dismissed.
                                    if ("21".equals(code)) {
                                        gtListener.onTimeout();
                                    }
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }


    /**
     * The page calls these methods on a WebView background thread, so any view change is posted
     * with runOnUiThread.
     */
    private class JsBridge {
        // 可在 JavaScript 中用 JSInterface.gtCallBack() 调用
        @JavascriptInterface
        public void gtCallBack(String status, final String message, String verify) {
            try {
                final int result = Integer.parseInt(status);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (gtListener != null) {
                            if (result == 1) {
                                gtListener.onCallBack(true, message);
                            } else {
                                gtListener.onCallBack(false, message);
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
                    if (null != dialogRef && dialogRef.isShowing()) {
                        dismiss();
                    }
                }
            });

            if (gtListener != null) {
                gtListener.onClose();
            }
        }

        @JavascriptInterface
        public void gtReady() {
            // After a passed claim, the UI work is posted and onResult("", true) is sent right
            // away, so the listener may hear of readiness before the web view is visible.
            if(claimReady()){
                Log.i("GT3GtDialogBind",ready+"");
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A web view set to null by release is rebuilt with the constructor's
                        // wrap-content params before it replaces the content.
                        if(null == webView){
                            webView = new GT3GtWebView(context);
                            ViewGroup.LayoutParams webviewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            webView.setLayoutParams(webviewLayoutParams);
                        }
                        // The wait layout is replaced by the web view, which is then sized exactly
                        // like resizeWebView, except that no isShowing check is made.
                        setContentView(webView);
                        int screenWidth = context.getResources().getConfiguration().orientation;
                        if (screenWidth == Configuration.ORIENTATION_PORTRAIT) {
                            ViewGroup.LayoutParams webviewLayoutParams = webView.getLayoutParams();
                            webviewLayoutParams.width = dialogWidth;
                            if (heightRatio != 0) {
                                webviewLayoutParams.height = (int) ((heightRatio / 100.0F) * dialogWidth);
                            } else {
                                webviewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            }
                            webView.setLayoutParams(webviewLayoutParams);
                        } else {
                            ViewGroup.LayoutParams webviewLayoutParams = webView.getLayoutParams();
                            webviewLayoutParams.height = dialogWidth;
                            if (heightRatio != 0) {
                                if (heightRatio > 100) {
                                    webviewLayoutParams.width = (int) (dialogWidth / (heightRatio / 100.0F));
                                } else {
                                    webviewLayoutParams.width = dialogWidth;
                                    webviewLayoutParams.height = (int) ((heightRatio / 100.0F) * dialogWidth);
                                }
                            } else {
                                webviewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            }
                            webView.setLayoutParams(webviewLayoutParams);
                        }
                    }
                });
                if (gtListener != null) {
                    gtListener.onResult("", true);
                }
            }
        }

        @JavascriptInterface
        public void gt3Error(String errorInfo){
            Log.e("GT3GtDialogBind", "gt3Error: " + errorInfo);
            if (gtListener != null) {
                try {
                    JSONObject jsonObject = new JSONObject(errorInfo);
                    String detail = jsonObject.getString("user_error");
                    String code = jsonObject.getString("error_code");
                    code = code.replaceAll("[a-zA-Z]", "");
                    gtListener.onResult(detail + "&split&" + code, false);
                } catch (Exception e) {
                    gtListener.onResult("210", false);
                    e.printStackTrace();
                }
            }
        }
    }

}
