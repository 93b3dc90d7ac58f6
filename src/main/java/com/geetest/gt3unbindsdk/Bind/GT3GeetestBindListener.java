package com.geetest.gt3unbindsdk.Bind;

import org.json.JSONObject;

/**
 * What GT3GeetestUtilsBind tells the app about one captcha run, on the UI thread.
 */
public interface GT3GeetestBindListener {
    /**
     * The first-step (API1) values the run starts from: success, challenge, gt.
     */
    void gt3FirstResult(JSONObject jsonObject);

    /**
     * The page's result, JSON with geetest_challenge, geetest_validate and geetest_seccode.
     */
    void gt3GetDialogResult(String result);

    /**
     * The second check's reply; "" when the user closed the captcha before any reply.
     */
    void gt3DialogSuccessResult(String result);

    /**
     * A request, the page or the second check failed with this code; the run is over.
     */
    void gt3DialogOnError(String error);
}
