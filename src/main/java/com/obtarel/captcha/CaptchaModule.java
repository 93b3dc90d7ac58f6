/*
 * Runs a GT3 captcha dialog for JavaScript and settles one promise with the outcome. launch copies
 * the options into fields and stores the promise. initCaptcha then builds the SDK object, points
 * it at the given endpoints and starts the dialog on the UI thread. The listener turns SDK
 * callbacks into the result. These fields are shared across calls, so a second launch before the
 * first ends replaces the stored promise and challenge.
 */
package com.obtarel.captcha;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.geetest.gt3unbindsdk.Bind.GT3GeetestBindListener;
import com.geetest.gt3unbindsdk.Bind.GT3GeetestUtilsBind;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaModule extends ReactContextBaseJavaModule {
    private GT3GeetestUtilsBind gt3GeetestUtilsBind;
    private String challenge,gt,url;
    private JSONObject serveApis;
    /**
     * Filled by gt3GetDialogResult; null when the dialog ends means no passed check, so launch
     * clears it to keep an earlier run's result from being reused.
     */
    private WritableNativeMap checkRes;
    /**
     * Promise of the current launch; set to null once settled so a later callback cannot settle it
     * again.
     */
    private Promise mPickerPromise;
    public CaptchaModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }
    @Nonnull
    @Override
    public String getName() {
        return "PACaptcha";
    }

    @ReactMethod
    public void launch(ReadableMap option, final Promise promise) {
        try {
            // The conversion drops keys whose value is null, so a key sent as null fails the
            // getString calls below like a missing one and rejects with E_LAUNCH.
            JSONObject obj = MapUtil.toJSONObject(option);
            challenge = obj.getString("challenge");
            gt = obj.getString("gt");
            url = obj.getString("url");
            serveApis = obj.getJSONObject("serveApis");
            mPickerPromise = promise;
            checkRes = null;
            initCaptcha();
        } catch (JSONException e) {
            e.printStackTrace();
            promise.reject("E_LAUNCH", e.getMessage());
        }

    }

    private void initCaptcha(){

        gt3GeetestUtilsBind = new GT3GeetestUtilsBind(getCurrentActivity());

        try {
            // All four endpoints are read before updateURLs, so one missing key skips that call
            // entirely while the dialog still starts.
            String gettypeurl = serveApis.getString("gettype");
            String geturl = serveApis.getString("get");
            String ajaxurl = serveApis.getString("ajax");
            String resPath = serveApis.getString("resPath");
            // 设置自定义url
            gt3GeetestUtilsBind.updateURLs(gettypeurl, geturl, ajaxurl,resPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gt3GeetestUtilsBind.getISonto();

        // First-step data is built locally from the launch values with success fixed at "1", and
        // gtSetApi1Json hands it to the SDK before startGeetest runs.
        JSONObject json = new JSONObject();
        try {
            json.put("success", "1");
            json.put("challenge", challenge);
            json.put("gt", gt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gt3GeetestUtilsBind.gtSetApi1Json(json);
                gt3GeetestUtilsBind.startGeetest(getCurrentActivity(),url, url, null, myGt3GeetestBindListener);
                gt3GeetestUtilsBind.setCanceledOnTouchOutside(false);
            }
        });
    }

    GT3GeetestBindListener myGt3GeetestBindListener=new GT3GeetestBindListener() {
        @Override
        public void gt3FirstResult(JSONObject jsonObject) {
            Log.i("cpatcha", "API1请求的值：" + jsonObject); //API1接口返回数据
        }

        @Override
        public void gt3GetDialogResult(String s) {
            //（二次验证）拿到二次验证的数据
            Log.i("cpatcha", s + "gt3GetDialogResult");
            if(!TextUtils.isEmpty(s)){
                try {
                    // checkRes is created before the three fields are read, so a missing later key
                    // leaves it non-null with only the fields read so far; text that is not JSON
                    // leaves it unchanged.
                    JSONObject jsonObject = new JSONObject(s);
                    checkRes = new WritableNativeMap();
                    checkRes.putString("geetest_challenge",jsonObject.getString("geetest_challenge"));
                    checkRes.putString("geetest_validate",jsonObject.getString("geetest_validate"));
                    checkRes.putString("geetest_seccode",jsonObject.getString("geetest_seccode"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void gt3DialogSuccessResult(String s) {

            Log.i("cpatcha", s + "gt3DialogSuccessResult");
            // With a stored result the promise resolves with the three geetest_* fields; without
            // one the dialog is closed and the promise rejected with code 999999 and message
            // didCancel.
            if (checkRes!=null) {
                gt3GeetestUtilsBind.gt3TestFinish();
                if(mPickerPromise!= null){
                    mPickerPromise.resolve(checkRes);
                }
            } else {
                //调用Close事件，关闭验证
                gt3GeetestUtilsBind.gt3TestClose();
                if(mPickerPromise!= null){
                    mPickerPromise.reject("999999", "didCancel");
                }
            }
            // Cleared in both branches so a repeated callback finds no promise.
            mPickerPromise = null;

        }

        @Override
        public void gt3DialogOnError(String s) {
            Log.i("captcha", "get error");
            gt3GeetestUtilsBind.cancelAllTask();
        }

    };
}
