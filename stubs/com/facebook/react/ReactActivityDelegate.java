// Stand-in for React Native's ReactActivityDelegate: creates the root view, starts the host's
// context with this activity as the current one, and sets the root view as content.
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;
    private ReactApplicationContext reactContext;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }

    void onCreate() {
        reactContext = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
        reactContext.setCurrentActivity(activity);
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(reactContext, mainComponentName);
        activity.setContentView(rootView);
    }

    void onDestroy() {
        if (reactContext != null && reactContext.getCurrentActivity() == activity) {
            reactContext.setCurrentActivity(null);
        }
    }
}
