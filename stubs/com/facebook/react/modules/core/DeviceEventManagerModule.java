// Stand-in for React Native's device event module. The emitter hands each event to the listeners
// registered for the JS side in JS_LISTENERS (what the bundle's DeviceEventEmitter listeners are).
package com.facebook.react.modules.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }

    public static final List<RCTDeviceEventEmitter> JS_LISTENERS = new CopyOnWriteArrayList<>();

    public static final RCTDeviceEventEmitter EMITTER = new RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            for (RCTDeviceEventEmitter listener : JS_LISTENERS) {
                listener.emit(eventName, data);
            }
        }
    };
}
