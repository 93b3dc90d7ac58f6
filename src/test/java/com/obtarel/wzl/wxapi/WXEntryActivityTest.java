/*
 * Drives the WeChat callback path in Robolectric. The main screen is started with the user
 * protocol already accepted, and a lambda added to DeviceEventManagerModule.JS_LISTENERS records
 * every event emitted towards JS. An intent aimed at WXEntryActivity is then started through
 * AppHost. The test expects exactly one WeChat_Resp event carrying the intent's extras, and
 * expects the entry activity to be finishing.
 */
package com.obtarel.wzl.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obtarel.wzl.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** WeChat's callback, while the app's main screen runs, reaches the JS side. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Records each event as its name plus its payload copied into a TreeMap, so the keys print
     * sorted and the expected string stays stable; the cast requires payloads to be
     * ReadableNativeMap.
     */
    private final DeviceEventManagerModule.RCTDeviceEventEmitter js = (name, data) ->
            events.add(name + " " + new TreeMap<>(((ReadableNativeMap) data).toHashMap()));

    @After
    public void tearDown() {
        // JS_LISTENERS is reached through the class, so it outlives the test; removing the
        // listener keeps later tests from recording into this list.
        DeviceEventManagerModule.JS_LISTENERS.remove(js);
    }

    @Test
    public void callbackIntentReachesJsAndTheActivityFinishes() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is on disk before the launch below.
        app.getSharedPreferences("user_local", Context.MODE_PRIVATE).edit().putBoolean("user_protocol_checked", true).commit();
        // Starts the activity that the launch asked for, so the main screen is running when the
        // callback arrives.
        AppHost.start(shadowOf(AppHost.launch()).getNextStartedActivity());
        DeviceEventManagerModule.JS_LISTENERS.add(js);

        Intent callback = new Intent().setClassName(app, app.getPackageName() + ".wxapi.WXEntryActivity")
                .putExtra("errCode", 0).putExtra("code", "auth-1");
        Activity entry = AppHost.start(callback).get();

        // errCode was put as an int but reads back as 0.0, because numbers in a bridge map come
        // out as doubles; code stays a string.
        assertEquals("[WeChat_Resp {code=auth-1, errCode=0.0}]", events.toString());
        assertTrue(entry.isFinishing());
    }
}
