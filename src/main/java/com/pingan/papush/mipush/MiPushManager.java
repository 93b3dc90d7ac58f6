/*
 * Push channel built on the MiPush SDK and exposed as a singleton with sysFlag "xm". isSupport
 * requires the manufacturer "Xiaomi" plus one of three MIUI properties, read from build.prop or,
 * if that file cannot be read, from SystemProperties. startService needs setPushSetting to have
 * been called first, since registration uses appId and appKey. The resulting id arrives later
 * through MyMiReceiver.onCommandResult and goes into setRegId. parseMsgFromIntent turns a message
 * Intent into flat extras, and buildMessageJson turns a message into the JSON that MyMiReceiver
 * forwards.
 */
package com.pingan.papush.mipush;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.pingan.papush.base.BasePushManager;
import com.pingan.papush.base.PushCallback;
import com.pingan.papush.base.PushLog;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class MiPushManager extends BasePushManager {
    private static final String TAG = "PAPush" + ".XMPushManager";

    private static MiPushManager instance;
    public static MiPushManager getInstance() {
        if (null == instance) {
            instance = new MiPushManager("xm");
        }
        return instance;
    }

    private MiPushManager(String sysFlag) {
        super(sysFlag);
    }

    @Override
    public boolean isSupport(Context context) {
        return isMiui();
    }

    @Override
    public void startService(Context context, PushCallback callback) {
        // Without both credentials nothing registers and regIdStore stays unset.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) return;
        PushLog.info(TAG, sysFlag+" startService.");
        // Stored before registerPush, so that setRegId can save the id the receiver reports back.
        this.regIdStore = callback;
        MiPushClient.registerPush(context, appId, appKey);
    }

    @Override
    public Intent parseMsgFromIntent(Intent intent) {
        Intent newIntent = new Intent();

        Bundle extras = intent.getExtras();

        if(extras == null){
            return newIntent;
        }

        //1.解析message内容，解析成功后放入newIntent
        Object msgObj = extras.get("key_message");
        // The MiPushMessage stored under "key_message" has its content parsed as a JSON object,
        // and each top-level value becomes a string extra. Content that is not JSON is logged, and
        // only the ex step below adds extras.
        if(msgObj instanceof MiPushMessage){
            MiPushMessage miPushMsg = (MiPushMessage)msgObj;
            try{
                String content = miPushMsg.getContent();
                JSONObject jsonObject = new JSONObject(content);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()){
                    String key = keys.next();
                    newIntent.putExtra(key,jsonObject.optString(key, ""));
                }
            }catch (Exception e){
                PushLog.error(TAG,"parseMsgFromIntent error : " + e.toString());
            }
            System.out.println(miPushMsg.toString());
        }

        //2.解析ex内容 放入newIntent
        Object exObj = extras.get("ex");
        // Only a HashMap under "ex" is read. Its keys and values are cast to String, and they are
        // written after the content keys, so they replace same-named extras.
        if(exObj instanceof HashMap<?,?>){
            HashMap<?,?> map = (HashMap<?, ?>) exObj;
            Set<?> keys = map.keySet();
            for(String key:(Set<String>)keys){
                newIntent.putExtra(key,(String) map.get(key));
            }
        }

        return newIntent;
    }

    @Override
    public void clearNotification(Context context) {
        super.clearNotification(context);
        // Asks the SDK to clear the notifications it has posted for this app.
        MiPushClient.clearNotification(context);
    }

    /**
     * Calls SystemProperties.get(key, default) by reflection. If the call fails for any reason,
     * the caller's default is returned.
     */
    private String getSystemProperty(String property,String defaultValue){
        try{
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", String.class, String.class);
            String value = (String)method.invoke(spClz, property, defaultValue);
            return value;
        }catch(Exception e){

        }
        return defaultValue;
    }

    private final String miuiVersionCodeKey = "ro.miui.ui.version.code";
    private final String miuiVersionNameKey = "ro.miui.ui.version.name";
    private final String miuiStorageKey = "ro.miui.internal.storage";

    private boolean isMiui() {
        // Uses an exact, case-sensitive match on the manufacturer. Any other maker returns false
        // without reading any properties.
        if (android.os.Build.MANUFACTURER.equals("Xiaomi")) {
            Properties prop = new Properties();
            try {
                // If build.prop cannot be read, the IOException branch checks the same three keys
                // through SystemProperties instead and treats any non-empty value as MIUI.
                prop.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
            } catch (IOException e) {
                PushLog.error(TAG," isMIUI wrong: "+e.getMessage());
                try {
                    if (!TextUtils.isEmpty(getSystemProperty(miuiVersionCodeKey, "")) || !TextUtils.isEmpty(getSystemProperty(miuiVersionNameKey, "")) || !TextUtils.isEmpty(getSystemProperty(miuiStorageKey, ""))) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception exception) {
                    PushLog.error(TAG," isMIUI wrong2: "+exception.getMessage());
                    return false;
                }
            }
            // The presence of any one of the three keys in build.prop counts as MIUI, even when
            // its value is empty.
            if (prop.getProperty(miuiVersionCodeKey, null) != null
                    || prop.getProperty(miuiVersionNameKey, null) != null
                    || prop.getProperty(miuiStorageKey, null) != null)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Builds a JSON object with title, content (taken from the message description) and
     * "from":"xm". When the content holds JSON, its "ex" and "action" are parsed into nested
     * objects, and "id" is added only when includeId is true. For example, content
     * {"id":"7","ex":"{\"k\":1}"} with includeId true yields ex {"k":1} and id "7" next to the
     * three fixed keys. The method returns null only when building the outer object fails.
     */
    public JSONObject buildMessageJson(MiPushMessage message,boolean includeId){
        try {
            JSONObject result = new JSONObject();
            String title = message.getTitle();
            String description = message.getDescription();
            // content内容结构  必须解析：id，ex，action  json内容
            String content = message.getContent();
            String id = "";
            String ex = "";
            String action = "";
            //判断 并获取服务器json
            if(!TextUtils.isEmpty(content)){
                try {
                    JSONObject payloadJson = new JSONObject(content);
                    id = payloadJson.optString("id");
                    ex = payloadJson.optString("ex");
                    action = payloadJson.optString("action");
                    PushLog.info(TAG,"ex="+ex);
                    PushLog.info(TAG,"id="+id);
                    PushLog.info(TAG,"action="+action);
                    //处理ex
                    if(!TextUtils.isEmpty(ex)){
                        try {
                            JSONObject exJson = new JSONObject(ex);
                            result.putOpt("ex", exJson);
                        } catch (Exception e) {
                            PushLog.error(TAG, "ex error="+e.getMessage());
                        }
                    }
                    //处理id
                    if(!TextUtils.isEmpty(id) && includeId){
                        result.putOpt("id", id);
                    }
                    //处理action
                    if(!TextUtils.isEmpty(action)){
                        try {
                            JSONObject actionJson = new JSONObject(action);
                            result.putOpt("action", actionJson);
                        } catch (Exception e) {
                            PushLog.error(TAG, "action error="+e.getMessage());
                        }
                    }
                }catch (Exception e){
                    PushLog.error(TAG, "payloadJson error="+e.getMessage());
                }
            }
            // putOpt skips null values, so a message without a title or description has no such
            // key.
            result.putOpt("title", title);
            result.putOpt("content", description);
            result.putOpt("from", "xm");
            PushLog.info(TAG,"result="+result.toString());
            return result;
        } catch (Exception e) {
            PushLog.error(TAG, "getMsgJSON error="+e.getMessage());
            return null;
        }
    }
}
