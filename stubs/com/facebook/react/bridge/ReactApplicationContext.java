// Stand-in for React Native's ReactApplicationContext: the application context, the current
// activity and the JS modules (only the device event emitter is called here).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public <T> T getJSModule(Class<T> jsModule) {
        return jsModule.cast(DeviceEventManagerModule.EMITTER);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
