/*
 * Push channel built on the HMS SDK and exposed as a singleton with sysFlag "hw". isSupport reads
 * the EMUI API level from system properties. startService stores the callback, then on a
 * background thread fetches a token, passes it to setRegId and turns push on. parseMsgFromIntent
 * expands a JSON "ex" extra into separate extras and copies the remaining extras alongside them
 * into a new Intent.
 */
package com.pingan.papush.hms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;
import com.pingan.papush.base.BasePushManager;
import com.pingan.papush.base.PushCallback;
import com.pingan.papush.base.PushLog;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 尽量统一的hw sdk接口
 */
public class HmsPushManager extends BasePushManager {
    private static final String TAG = "PAPush" + ".Hms3PushManager";
    private static HmsPushManager instance;

    public static HmsPushManager getInstance() {
        // The instance is created on first use. HmsMsgService and startService then work on the
        // same object and share its regIdStore.
        if (null == instance) {
            instance = new HmsPushManager("hw");
        }
        return instance;
    }

    private HmsPushManager(String sysFlag) {
        super(sysFlag);
    }

    @Override
    public boolean isSupport(Context context) {
        // EMUI API 级别不低于12时才支持
        return getEmuiLevel() >= 12;
    }

    @Override
    public void startService(final Context context, PushCallback callback) {
        // Stored before the background work starts, so setRegId can reach the callback once a
        // token arrives, whether from here or from HmsMsgService.onNewToken.
        this.regIdStore = callback;
        // getToken blocks, so the token request runs on a pool thread instead of the caller's
        // thread.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HmsInstanceId inss = HmsInstanceId.getInstance(context);
                    String token = inss.getToken(context.getPackageName(), "HCM");
                    PushLog.info(TAG, "getToken : " + token);
                    // An empty token is not saved here; a token delivered later through onNewToken
                    // still reaches setRegId.
                    if (!TextUtils.isEmpty(token)) {
                        setRegId(token);
                    }
                    // Push is turned on even when no token came back.
                    turnOnPush2(context);
                } catch (Exception e) {
                    PushLog.error(TAG, "getToken fail:" + e.getMessage());
                    // Passing an empty id takes setRegId's empty branch, which writes it to the
                    // store.
                    setRegId("");
                }
            }
        });
    }

    private void turnOnPush2(Context context) {
        HmsMessaging hmsMessaging = null;
        try {
            PushLog.info(TAG, "turnOnPush ");
            hmsMessaging = HmsMessaging.getInstance(context);
            hmsMessaging.turnOnPush();
        } catch (Exception e) {
            PushLog.error(TAG, "turnOnPush failed:" + e.getMessage());
        }
    }

    /**
     * 获取手机emui 版本
     */
    private int getEmuiLevel() {
        int emuiLevel = 0;
        try {
            // Reads the hidden SystemProperties.get(String) by reflection. A value such as "21"
            // gives 21. An empty or non-numeric value makes parseInt throw, which is caught and
            // leaves the level at 0.
            Class cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getDeclaredMethod("get", new Class[] {String.class});
            String[] functionName = new String[]{"ro.build.hw_emui_api_level"};
            Object[] arg = functionName;
            String levelStr = ((String) method.invoke(cls, arg));
            emuiLevel = Integer.parseInt(levelStr);
        } catch (Throwable e) {
            PushLog.error(TAG, " getEmuiLevel wrong:" + e.getMessage());
        }
        return emuiLevel;
    }

    @Override
    public Intent parseMsgFromIntent(Intent intent) {
        Intent newIntent = new Intent();
        Bundle extras = intent.getExtras();
        if(extras == null){
            return newIntent;
        }

        //解析key为ex的json串
        try{
            // Each top-level key of the "ex" JSON becomes a string extra. optString turns numbers
            // and nested objects into text, so {"a":1} becomes extra a="1".
            String ex = intent.getStringExtra("ex");
            if(!TextUtils.isEmpty(ex)){
                JSONObject exObj = new JSONObject(ex);
                Iterator<String> keys = exObj.keys();
                while (keys.hasNext()){
                    String key = keys.next();
                    newIntent.putExtra(key,exObj.optString(key, ""));
                }
            }

        }catch (Exception e){
            PushLog.error(TAG, "parse ex error : " + e.toString());
        }

        //其余的extra原样复制
        for(String key : extras.keySet()){
            // The raw "ex" string is not copied. Other extras are copied after the ex keys, so a
            // same-named extra overwrites the ex value. getString yields null for extras that are
            // not Strings.
            if(key.equals("ex")){
                continue;
            }
            newIntent.putExtra(key,extras.getString(key));
        }
        PushLog.debug(TAG, "getExtFieldMsg : " + String.valueOf(newIntent.getExtras()));
        return newIntent;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
