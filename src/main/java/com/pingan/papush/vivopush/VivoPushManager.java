/*
 * Adapts the vivo push client to the BasePushManager contract under the system flag "vivo".
 * startService initializes the vivo PushClient and switches push on. The registration id arrives
 * later through MyVivoReceiver, which calls setRegId. Tapped notifications come back through
 * buildMessageJson, which flattens a UPSNotificationMessage into the JSON string that the shared
 * notification handler consumes. parseMsgFromIntent turns the JSON in an Intent's "ex" extra into
 * plain string extras.
 */
package com.pingan.papush.vivopush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pingan.papush.base.BasePushManager;
import com.pingan.papush.base.PushCallback;
import com.pingan.papush.base.PushLog;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.util.VivoPushException;
import com.ixreza.agent.android.instrumentation.Instrumented;
import com.ixreza.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@Instrumented
public class VivoPushManager extends BasePushManager {

    private static VivoPushManager instance = null;

    private static final String TAG = "PAPush.VivoPushManager";

    /**
     * Creates the single instance lazily, and the second null check inside the class lock keeps
     * two racing threads from both constructing it.
     */
    public static VivoPushManager getInstance() {
        if (instance == null) {
            synchronized (VivoPushManager.class) {
                if (instance == null) {
                    instance = new VivoPushManager("vivo");
                }
            }
        }
        return instance;
    }

    private VivoPushManager(String sysFlag) {
        super(sysFlag);
    }

    @Override
    public boolean isSupport(Context context) {
        return PushClient.getInstance(context).isSupport();
    }

    @Override
    public void startService(Context context, PushCallback _regIdStore) {
        PushLog.info(TAG, sysFlag + " startService.");
        // The callback is stored in the inherited regIdStore field before the client is started.
        regIdStore = _regIdStore;
        // A failed initialization is only logged, and turning push on and reading the id still run
        // afterwards.
        try {
            PushClient.getInstance(context).initialize();
        } catch (VivoPushException e) {
            PushLog.error(TAG, "vivo init error : " + e.toString());
            e.printStackTrace();
        }
        turnOnPush3(context);

        // The id read here is only logged and is not passed to regIdStore.
        String regId = PushClient.getInstance(context).getRegId();
        PushLog.info(TAG, sysFlag + " startService regId:" + regId);
    }

    public void turnOnPush3(Context context) {
        PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int i) {
                PushLog.info(TAG, "turnOnPush onStateChanged:" + i);
            }
        });
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Builds a JSON object with title, content and from="vivo", then adds id and action from the
     * skip content and ex from the message params. For skip content
     * {"id":"42","action":"{\"k\":1}"}, the result carries id "42#@#vivo" and action as a nested
     * object. Returns null for a null message or when the skip content itself is not valid JSON.
     */
    public String buildMessageJson(UPSNotificationMessage msg) {
        if (msg == null) {
            return null;
        }
        try {
            String title = msg.getTitle();
            String content = msg.getContent();
            String callbackString = msg.getSkipContent();
            PushLog.info(TAG, "getMsg skipContent=" + callbackString);
            JSONObject ex = new JSONObject();
            // putOpt leaves out a key whose value is null, so a missing title or content simply
            // does not appear.
            ex.putOpt("title", title);
            ex.putOpt("content", content);
            ex.putOpt("from", "vivo");
            if (!TextUtils.isEmpty(callbackString)) {
                JSONObject json = new JSONObject(callbackString);
                String callbackId = json.optString("id");
                String action = json.optString("action");
                if (!TextUtils.isEmpty(callbackId)) {
                    ex.putOpt("id", callbackId + "#@#" + "vivo");
                }
                if (!TextUtils.isEmpty(action)) {
                    // A malformed action string is logged and dropped without failing the whole
                    // message.
                    try {
                        JSONObject exjson = new JSONObject(action);
                        ex.putOpt("action", exjson);
                    } catch (Exception e) {
                        PushLog.error(TAG, "action error=" + e.getMessage());
                    }
                }
            }
            Map<String, String> params = msg.getParams();
            if (params != null && !params.isEmpty()) {
                // Only the "ex" parameter is copied and other params are ignored, and an
                // unparsable value is logged and left out.
                String exStr = params.get("ex");
                if (!TextUtils.isEmpty(exStr)) {
                    try {
                        JSONObject exjson = new JSONObject(exStr);
                        ex.putOpt("ex", exjson);
                    } catch (Exception e) {
                        PushLog.error(TAG, "ex error=" + e.getMessage());
                    }
                }
            }
            return ex instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) ex) : ex.toString();
        } catch (Exception e) {
            PushLog.error(TAG, "getMsg error=" + e.getMessage());
            return null;
        }
    }

    @Override
    public Intent parseMsgFromIntent(Intent intent) {
        Intent newIntent = new Intent();
        try {
            String exJson = intent.getStringExtra("ex");
            JSONObject json = new JSONObject(exJson);
            Iterator<String> keys = json.keys();
            String key = "";
            while (keys.hasNext()) {
                key = keys.next();
                newIntent.putExtra(key, json.optString(key, ""));
            }
        } catch (Exception e) {
            PushLog.error(TAG, "parseMsgFromIntent error : " + e.toString());
        }

        return newIntent;
    }
}
