package com.obtarel.wzl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixreza.agent.android.AgentRun;
import com.obtarel.wzl.tools.AtyModule;
import com.pingan.datalib.DatalibTestSupport;
import com.pingan.papush.push.PushTestSupport;
import com.pingan.papush.push.ShadowLocalServerSocket;
import com.pingan.papush.push.service.PushService;
import com.pingan.papush.push.util.PushUtil;

import localserver.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app as the run command has it: the local servers its SDKs call (tracking, collector, push),
 * the app started from the launcher with the consent saved as the app saves it, and what the JS
 * side receives. The SDKs' static state is put back between tests (DatalibTestSupport, AgentRun,
 * PushTestSupport).
 */
@Config(shadows = ShadowLocalServerSocket.class)
public abstract class StartedAppTest extends DatalibTestSupport {
    @Rule
    public final AgentRun agent = new AgentRun();
    protected final PushServer push = new PushServer();
    /** The events the JS side received, as "name data". */
    protected final List<String> js = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter listener = (name, data) -> js.add(name + " " + data);

    @Before
    public void startServers() throws Exception {
        push.start();
        PushTestSupport.withoutOaidServices();
        DeviceEventManagerModule.JS_LISTENERS.add(listener);
    }

    @After
    public void stopServers() throws Exception {
        DeviceEventManagerModule.JS_LISTENERS.remove(listener);
        PushTestSupport.stopPushService();
        push.stop();
        // The screen-off receiver is registered once per process, on this test's application.
        ReflectionHelpers.setStaticField(AtyModule.class, "instance", null);
    }

    /** Launches the app from the launcher (consent given before); returns its main screen. */
    protected ActivityController<? extends Activity> startApp() {
        app.getSharedPreferences("user_local", Context.MODE_PRIVATE).edit().putBoolean("user_protocol_checked", true).commit();
        return AppHost.start(shadowOf(AppHost.launch()).getNextStartedActivity());
    }

    /** NativeModules[name] of the started app. */
    protected NativeModule module(String name) {
        return ((ReactApplication) app).getReactNativeHost().getNativeModule(name);
    }

    /** JS's NativeUtils.setSDKInit(), then the system's part: the service the push SDK starts runs. */
    protected void sdkInit() throws Exception {
        ((NativeUtils) module("NativeUtils")).setSDKInit();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> push.isConnected(PushUtil.getDvId(app)));
    }

    /** Waits for the condition while the main looper runs and its clock moves on (the SDKs post with delays). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        PushTestSupport.await(condition);
    }

    /** A JS promise: holds [resolve value] or [code, message]. */
    protected static Promise promise(Object[] settled) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                settled[0] = value;
            }

            @Override
            public void reject(String code, String message) {
                settled[0] = code;
                settled[1] = message;
            }
        };
    }
}
