package com.geetest.gt3unbindsdk.Bind;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.geetest.gt3unbindsdk.Gt3GeetestTestMsg;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one bind captcha: the first-step (API1) values, from gtSetApi1Json after getISonto or else
 * fetched from captchaURL; the gettype, get and ajax requests; GT3BindDialog with the captcha page;
 * and the second check, the page's three geetest_ values posted to validateURL. Requests run on a
 * worker thread, the listener hears each step on the UI thread. A user close ends the run with
 * gt3DialogSuccessResult(""), a failure with gt3DialogOnError(code).
 */
public class GT3GeetestUtilsBind {
    private static final int TIMEOUT = 10000;
    private static final String[] RESULT_KEYS = {"geetest_challenge", "geetest_validate", "geetest_seccode"};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();
    private String gettypeURL;
    private String getURL;
    private String ajaxURL;
    private String resPath;
    private boolean api1Custom;
    private JSONObject api1Json;
    private String validateURL;
    private Map<String, String> params;
    private GT3GeetestBindListener listener;
    private GT3BindDialog dialog;
    /**
     * Set when the run is over (settled, failed or cancelled); what comes after is dropped.
     */
    private volatile boolean ended;

    public GT3GeetestUtilsBind(Context context) {
    }

    /**
     * The captcha service's gettype, get and ajax addresses, and the static path the page loads its
     * scripts from.
     */
    public void updateURLs(String gettype, String get, String ajax, String resPath) {
        this.gettypeURL = gettype;
        this.getURL = get;
        this.ajaxURL = ajax;
        this.resPath = resPath;
    }

    /**
     * The app hands over the first-step values itself (gtSetApi1Json) instead of captchaURL.
     */
    public void getISonto() {
        api1Custom = true;
    }

    public void gtSetApi1Json(JSONObject json) {
        api1Json = json;
    }

    /**
     * @param params extra fields for the second check, or null
     */
    public void startGeetest(Context context, final String captchaURL, String validateURL,
                             Map<String, String> params, final GT3GeetestBindListener listener) {
        this.validateURL = validateURL;
        this.params = params;
        this.listener = listener;
        dialog = new GT3BindDialog(context);
        dialog.setGtListener(new DialogListener());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                closed();
            }
        });
        dialog.show();
        tasks.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject api1 = api1Custom ? api1Json : new JSONObject(request(captchaURL, null));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.gt3FirstResult(api1);
                        }
                    });
                    String gt = api1.getString("gt");
                    String challenge = api1.getString("challenge");
                    String query = "?gt=" + encode(gt) + "&challenge=" + encode(challenge);
                    JSONObject types = data(gettypeURL + "?gt=" + encode(gt));
                    String apiServer = data(getURL + query).optString("api_server");
                    String type = data(ajaxURL + query).getString("result");
                    JSONObject ratios = types.optJSONObject("aspect_radio");
                    final BindInfo info = new BindInfo(gt, challenge, apiServer, "[" + resPath + "]", type,
                            types.getString(type), ratios == null ? 0 : ratios.optInt(type));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setBindInfo(info, TIMEOUT);
                        }
                    });
                } catch (Exception e) {
                    fail(e);
                }
            }
        });
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    /**
     * The second check passed: shows the success view, which closes itself.
     */
    public void gt3TestFinish() {
        cancelAllTask();
        dialog.showSuccess();
    }

    /**
     * Ends the run and closes the dialog.
     */
    public void gt3TestClose() {
        cancelAllTask();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Ends the run: pending requests are dropped and their results never reach the listener.
     */
    public void cancelAllTask() {
        ended = true;
        tasks.shutdownNow();
    }

    private void closed() {
        post(new Runnable() {
            @Override
            public void run() {
                cancelAllTask();
                listener.gt3DialogSuccessResult("");
            }
        });
    }

    private void fail(Exception e) {
        error(String.valueOf(e.getMessage()), e instanceof IOException ? "202" : "203");
    }

    /**
     * Shows the error view, which closes itself, and ends the run through gt3DialogOnError.
     */
    private void error(final String message, final String code) {
        post(new Runnable() {
            @Override
            public void run() {
                dialog.showOvertime(message, code);
                ended = true;
                listener.gt3DialogOnError(code);
            }
        });
    }

    private void post(final Runnable task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ended) {
                    task.run();
                }
            }
        });
    }

    private void secondCheck(final String result) {
        tasks.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject values = new JSONObject(result);
                    StringBuilder form = new StringBuilder();
                    for (String key : RESULT_KEYS) {
                        form.append(form.length() == 0 ? "" : "&").append(key).append('=').append(encode(values.getString(key)));
                    }
                    if (params != null) {
                        for (Map.Entry<String, String> param : params.entrySet()) {
                            form.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
                        }
                    }
                    final String reply = request(validateURL, form.toString());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ended = true;
                            listener.gt3DialogSuccessResult(reply);
                        }
                    });
                } catch (Exception e) {
                    fail(e);
                }
            }
        });
    }

    /**
     * The reply's data object; a reply whose status is not "success" is an error.
     */
    private static JSONObject data(String url) throws IOException, JSONException {
        JSONObject reply = new JSONObject(request(url, null));
        if (!"success".equals(reply.optString("status"))) {
            throw new JSONException(reply.optString("error", reply.toString()));
        }
        return reply.getJSONObject("data");
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * GET, or a form POST when form is not null; an HTTP error status throws.
     */
    private static String request(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Turns the dialog's events into the run's steps. gtReady's onResult, gt3Error and gtClose
     * come on the page's thread, hence the posts.
     */
    private class DialogListener implements GT3BindDialog.BindListener {
        @Override
        public void onResult(String result, Boolean status) {
            if (status) {
                return;
            }
            // "message&split&code" from the page, or a bare code.
            String[] parts = result.split("&split&");
            error(parts.length > 1 ? parts[0] : new Gt3GeetestTestMsg().getOvertime(), parts[parts.length - 1]);
        }

        @Override
        public void onCallBack(boolean passed, String message) {
            if (ended) {
                return;
            }
            if (passed) {
                listener.gt3GetDialogResult(message);
                secondCheck(message);
            } else {
                dialog.shake();
            }
        }

        @Override
        public void onClose() {
            closed();
        }

        @Override
        public void onCancel() {
            closed();
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onShow() {
        }
    }
}
