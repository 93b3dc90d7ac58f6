/*
 * Gives JavaScript access to native tracking, push and Sparta services, and lets native code send
 * events back. The context that the constructor stores statically is used both by the instance
 * methods and by the static sendPush and sendEvent, which PAPushMessageReceiver calls to forward
 * push messages.
 */
package com.obtarel.wzl;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pingan.datalib.TrackCallBack;
import com.pingan.datalib.TrackPoint;
import com.pingan.datalib.customlog.TraceLog;
import com.pingan.papush.push.PushManager;
import com.pingan.spartasdk.StaticSpartaHandler;
import com.ixreza.agent.android.IxreZa;

import java.util.HashMap;

/**
 * Exposed to JS as "NativeUtils". The constructor stores the context in a static field. Until an
 * instance is constructed (React not started yet), the static sendPush and sendEvent send nothing.
 */
public class  NativeUtils extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;
    public NativeUtils(ReactApplicationContext reactContext) {
        super(reactContext);
        NativeUtils.reactContext = reactContext;
    }

    /**
     * 获取Sparta
     */
    @ReactMethod
    public void getSparta(Promise promise) {
        // init runs on every call before the response is read; the catch below covers only
        // resolve, so an exception from either of these calls goes to the bridge.
        StaticSpartaHandler.getInstance().init(reactContext);
        String decResult = StaticSpartaHandler.getInstance().getResponsed();
        try {
            promise.resolve(decResult);
        }catch (Exception e){
            promise.resolve(""); // 失败调用
        }
    }

    /**
     * 接收推送消息
     */
    public static void sendPush(String msg){
        WritableMap params = Arguments.createMap();
        // JavaScript listeners get the message under the key params of a PAPushNofication event,
        // spelled exactly this way.
        params.putString("params",msg);
        sendEvent("PAPushNofication",params);
    }

    /**
     * 向JS发送事件
     */
    public static void sendEvent(String eventName, @Nullable WritableMap params) {
        if (reactContext == null) {
            return;
        }
        // Emits through the device event emitter, so any JavaScript listener subscribed to
        // eventName receives params.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * 上报带附加数据的事件
     */
    @ReactMethod
    public void onEventWithExtraData(String event, String index , ReadableMap properties){
        // The cast assumes the bridge passes a ReadableNativeMap; any other ReadableMap
        // implementation throws ClassCastException.
        ReadableNativeMap map = (ReadableNativeMap) properties;
        HashMap<String, Object> map_data = map.toHashMap();
        TraceLog.onEvent(reactContext, event, index,map_data);
    }

    /**
     * 设置用户账号
     */
    @ReactMethod
    public void setUserAccount(String account){
        TraceLog.setUserAccount(account);
    }

    /**
     * 设置推送别名
     */
    @ReactMethod
    public void setAlias(ReadableMap property){
        // Only alias_id is read from the map; other keys are ignored.
        PushManager.setAlias(property.getString("alias_id"));
    }

    /**
     * 初始化SDK
     */
    @ReactMethod
    public void setSDKInit(){
        // The tracking callbacks are empty, so page and click notifications are ignored.
        TrackPoint.init(reactContext.getApplicationContext(), new TrackCallBack() {
            @Override
            public void onPageOpen(String pageName) {

            }

            @Override
            public void onPageClose(String pageName) {

            }

            @Override
            public void onClick(String eventId, String pageName) {

            }
        });
        IxreZa.withApplicationToken("YOUR_IXREZA_APP_TOKEN")
                .start(reactContext);

        // Debug mode is set before the push service starts, and the service gets null as its
        // second argument.
        PushManager.setDebugMode(false);
        PushManager.startPushService(reactContext, null);
    }

    /**
     * 导出到js侧调用的名称
     */
    @Override
    public String getName() {
        return "NativeUtils";
    }
}
