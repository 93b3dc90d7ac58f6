// Stand-in for react-native-wechat's module (no WeChat SDK here): handleIntent hands the result the
// WeChat app put in the intent's extras to JS as the event "WeChat_Resp".
package com.theweflex.react;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class WeChatModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;

    public WeChatModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "WeChat";
    }

    /**
     * Reads only the intent's extras; the library instead passes the intent to the WeChat SDK's
     * API, which calls back with the response.
     */
    public static void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (reactContext == null || extras == null) {
            return;
        }
        WritableMap result = Arguments.createMap();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value == null) {
                result.putNull(key);
            } else if (value instanceof Boolean) {
                result.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                result.putDouble(key, ((Number) value).doubleValue());
            } else {
                result.putString(key, value.toString());
            }
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("WeChat_Resp", result);
    }
}
