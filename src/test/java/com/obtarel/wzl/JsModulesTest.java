/*
 * Calls the NativeUtils and PACaptcha modules of the started app the way JS calls them, then
 * checks what reaches the local tracking, collector, push and captcha servers. Each test starts
 * the app through the base class, usually runs sdkInit before the module call, and uses await for
 * asynchronous results. Event checks move the main looper's clock forward by 60 s so the tracking
 * upload timer fires, then search the first upload for the event.
 */
package com.obtarel.wzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixreza.core.AgentContext;
import com.ixreza.core.AgentState;
import com.obtarel.captcha.CaptchaModule;
import com.obtarel.captcha.MapUtil;
import com.pingan.papush.push.util.PushUtil;

import localserver.CaptchaServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** JS's calls into NativeUtils and PACaptcha in the started app, against the local servers. */
@RunWith(RobolectricTestRunner.class)
public class JsModulesTest extends StartedAppTest {
    @Test
    public void sdkInitStartsTrackingTheAgentAndPush() throws Exception {
        startApp();
        sdkInit();
        // The agent is synced and checked only after the tracking server has seen exactly one
        // config request; the collector's first /config body must carry the app token.
        await(() -> server.configRequests.size() == 1);
        agent.sync();
        assertEquals(AgentState.STARTED, AgentContext.getInstance().getState());
        JSONObject config = agent.collector.on("/config").get(0).json();
        assertEquals("YOUR_IXREZA_APP_TOKEN", config.getJSONObject("h").getJSONObject("ai").getString("ai"));
        // The push server must hold a connection under the device id that PushUtil computes for
        // this app.
        assertTrue(push.isConnected(PushUtil.getDvId(app)));
        // The SDKs read the app's version from the manifest: the push SDK's default tag carries it.
        await(() -> push.tags.getOrDefault(PushUtil.getDvId(app), Collections.emptySet()).contains("pAV1.0"));
    }

    @Test
    public void getSpartaResolvesWithTheFingerprint() throws Exception {
        // The ANDROID_ID and the phone-state permission are set before the app starts, so the
        // fingerprint can read them.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        startApp();
        Object[] settled = new Object[2];
        ((NativeUtils) module("NativeUtils")).getSparta(promise(settled));
        // settled[0] is read right after the call with no await, so getSparta must resolve before
        // it returns; the value is Base64 without line wrapping of a UTF-8 JSON object, whose j5
        // holds the ANDROID_ID and k2 the data directory.
        JSONObject fields = new JSONObject(new String(Base64.decode((String) settled[0], Base64.NO_WRAP), "UTF-8"));
        assertEquals("a1b2c3", fields.getString("j5"));
        assertEquals(app.getApplicationInfo().dataDir, fields.getString("k2"));
    }

    @Test
    public void eventWithExtraDataIsStoredAndUploadedWithItsProperties() throws Exception {
        startApp();
        sdkInit();
        WritableNativeMap properties = new WritableNativeMap();
        properties.putString("from", "home");
        ((NativeUtils) module("NativeUtils")).onEventWithExtraData("login", "1", properties);

        // The newest stored row is the one this call added. Its ext merges the label, under
        // logLabel, with the properties' entries, and it is compared as parsed JSON so key order
        // does not matter.
        JsonObject row = rows().get(rows().size() - 1);
        assertEquals("login", row.get("eventID").getAsString());
        JsonObject ext = json("{\"logLabel\":\"1\",\"from\":\"home\"}");
        assertEquals(ext, json(row.get("ext").getAsString()));
        assertEquals(ext, json(uploaded("login").get("ext").getAsString()));
    }

    @Test
    public void userAccountSendsTheAccountEvent() throws Exception {
        startApp();
        sdkInit();
        ((NativeUtils) module("NativeUtils")).setUserAccount("u-42");
        // Setting the account sends an event with id $10002 whose userAcc field holds the account.
        assertEquals("u-42", uploaded("$10002").get("userAcc").getAsString());
    }

    @Test
    public void aliasReachesThePushServer() throws Exception {
        startApp();
        sdkInit();
        WritableNativeMap alias = new WritableNativeMap();
        alias.putString("alias_id", "user-7");
        ((NativeUtils) module("NativeUtils")).setAlias(alias);
        // The alias_id entry must reach the push server as this device's alias; the check polls
        // until it is registered.
        await(() -> "user-7".equals(push.aliases.get(PushUtil.getDvId(app))));
    }

    @Test
    public void captchaLaunchRunsTheFlowAgainstTheCaptchaServiceAndResolves() throws Exception {
        CaptchaServer captcha = new CaptchaServer();
        captcha.start();
        try {
            startApp();
            // org.json accepts single-quoted strings, and each @ is replaced with the captcha
            // server's address before parsing.
            JSONObject option = new JSONObject(("{'challenge':'ch-1','gt':'gt-1','url':'@/validate','serveApis':{'gettype':'@/gettype.php',"
                    + "'get':'@/get.php','ajax':'@/ajax.php','resPath':'127.0.0.1:18085/'}}").replace("@", CaptchaServer.ADDRESS));
            // The JSONObject goes through a Map into a WritableMap, the type the module receives
            // from JS.
            Object[] settled = new Object[2];
            ((CaptchaModule) module("PACaptcha")).launch(MapUtil.toWritableMap(MapUtil.toMap(option)), promise(settled));

            // The captcha page's part (its script does not run here): ready, then solved.
            WebView page = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
            // Once the dialog's page has a URL the flow has its challenge, and the page's calls
            // can follow.
            await(() -> shadowOf(page).getLastLoadedUrl() != null);
            Object bridge = shadowOf(page).getJavascriptInterface("JSInterface");
            call(bridge, "gtReady");
            call(bridge, "gtCallBack", "1", "{\"geetest_challenge\":\"ch-1\",\"geetest_validate\":\"v9\",\"geetest_seccode\":\"v9|jordan\"}", "");
            await(() -> settled[0] != null);
            // Slot 0 holds the resolved map; its seccode must be the one the page passed, and the
            // captcha server must have given exactly one success verdict.
            assertEquals("v9|jordan", ((WritableNativeMap) settled[0]).getString("geetest_seccode"));
            assertEquals(Collections.singletonList("success"), captcha.verdicts);
        } finally {
            // The captcha server is started by this test itself, so it is stopped here even when
            // an assertion fails.
            captcha.stop();
        }
    }

    /** The event as the tracking server received it in the upload the SDK's 60 s timer sends. */
    private JsonObject uploaded(String eventId) throws Exception {
        // Moves the main looper's clock forward by 60 s so the timed upload runs, then reads only
        // the first upload; its data field is a JSON array held in a string, so it is parsed a
        // second time.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> !server.uploads.isEmpty());
        for (JsonElement event : JsonParser.parseString(json(server.uploads.get(0)).get("data").getAsString()).getAsJsonArray()) {
            if (eventId.equals(event.getAsJsonObject().get("eventID").getAsString())) {
                return event.getAsJsonObject();
            }
        }
        // Fails the test when the first upload holds no event with that id.
        throw new AssertionError(eventId + " not uploaded");
    }

    /** A call of the captcha page's script on the dialog's JS bridge. */
    private static void call(Object bridge, String name, String... args) throws Exception {
        // The method is found by name with one String parameter per argument; no looper is idled
        // here, so the test waits for the effects with await.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
    }
}
