/*
 * Robolectric creates the Application the manifest names before the test runs. By then it must
 * have handed itself to AppStaticUtils and left a cold start pending. Launching the first activity
 * must end that pending state. Its ReactNativeHost must also provide the PACaptcha, WeChat and
 * NativeUtils modules under those names.
 */
package com.obtarel.wzl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.ixreza.core.AgentConfig;
import com.obtarel.captcha.CaptchaModule;
import com.theweflex.react.WeChatModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application the manifest names starts the launch timing and creates the native modules. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void createsTheNativeModulesAndMeasuresTheLaunch() {
        assertSame(RuntimeEnvironment.getApplication(), AppStaticUtils.getContext());
        assertTrue(AgentConfig.getInstance().isColdStartPending());
        // Counts as the measured launch: the launcher activity is created, started and resumed
        // here.
        AppHost.launch();
        assertFalse(AgentConfig.getInstance().isColdStartPending());

        ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        assertTrue(host.getNativeModule("PACaptcha") instanceof CaptchaModule);
        assertTrue(host.getNativeModule("WeChat") instanceof WeChatModule);
        assertTrue(host.getNativeModule("NativeUtils") instanceof NativeUtils);
    }
}
