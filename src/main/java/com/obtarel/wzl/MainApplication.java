package com.obtarel.wzl;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.obtarel.captcha.CaptchaPackage;
import com.pingan.papush.push.PushManager;
import com.theweflex.react.WeChatPackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The React application: its host lists the packages whose native modules JS calls.
 */
public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new CaptchaPackage(),
                    new WeChatPackage(),
                    new ReactPackage() {
                        @Override
                        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                            return Collections.<NativeModule>singletonList(new NativeUtils(reactContext));
                        }

                        @Override
                        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                            return Collections.emptyList();
                        }
                    });
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppStaticUtils.onAppStarted(this);
        PushManager.initPAPush(this);
    }
}
