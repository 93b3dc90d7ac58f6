// Stand-in for React Native's ReactRootView: the view the JS component would render into. With no
// JS engine it stays empty and only records which component it hosts.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactRootView extends FrameLayout {
    private ReactApplicationContext reactContext;
    private String jsModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactApplicationContext reactContext, String moduleName) {
        this.reactContext = reactContext;
        this.jsModuleName = moduleName;
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    public String getJSModuleName() {
        return jsModuleName;
    }
}
