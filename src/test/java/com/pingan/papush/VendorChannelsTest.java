/*
 * Each test fakes a device maker, and for some a system property, then starts push through
 * startAndAwaitRegId. That helper waits until the local PushServer has received the channel's
 * registration id on the device's asyncid statistics endpoint, then checks that the same id is
 * stored in preferences under "papush_" plus the channel flag. The test then hands a message to
 * the vendor SDK's own deliver call and reads the JSON in the "message_string" extra of the
 * app-facing broadcast, whose "from" field must name the channel. A fresh server runs for each
 * test and is stopped in tearDown.
 */
package com.pingan.papush;

import static com.pingan.papush.push.PushTestSupport.await;
import static com.pingan.papush.push.PushTestSupport.awaitBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.huawei.hms.push.HmsMessaging;
import com.pingan.papush.hms.HmsMsgService;
import com.pingan.papush.hms.HmsPushManager;
import com.pingan.papush.push.PushManager;
import com.pingan.papush.push.PushTestSupport;
import com.pingan.papush.push.util.PrefUtils;
import com.pingan.papush.push.util.PushUtil;
import com.vivo.push.PushClient;
import com.vivo.push.model.UPSNotificationMessage;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import localserver.PushServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * On a device of each brand, push start registers the brand's channel, the id reaches the push
 * server and the local state, and the channel's messages reach the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorChannelsTest {
    /**
     * A new local server for each test instance; its requests list is what asyncId scans.
     */
    private final PushServer server = new PushServer();
    private Application app;
    private String dvid;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Read before push starts, because the asyncid path and the read-report path are both
        // built from this id.
        dvid = PushUtil.getDvId(app);
        PushTestSupport.withoutOaidServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Callers set the manufacturer and any channel settings first. The helper drains the
     * background thread once so the start's queued work has run, then polls the server until an id
     * for sysFlag shows up and checks its value. It drains again before reading the preference, so
     * whatever reporting handed on has finished before the stored id is read.
     */
    private void startAndAwaitRegId(final String sysFlag, String regId) throws Exception {
        PushManager.startPushService(app, null);
        PushTestSupport.drainTaskRunner();
        // The analytics device id goes up through the same endpoint: wait for the channel's id.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return asyncId(sysFlag) != null;
            }
        });
        assertEquals(regId, asyncId(sysFlag));
        PushTestSupport.drainTaskRunner();
        assertEquals(regId, PrefUtils.getPref("papush_" + sysFlag, ""));
    }

    /**
     * Gives the first matching request's value for sysFlag, or null when none has arrived yet. It
     * holds the list's lock while iterating, so the scan does not race with requests being added.
     * For example, a request to /api/statis/<dvid>/asyncid that carries xm=... yields that value.
     * A request on the same path without an xm parameter, such as the analytics id upload, is
     * skipped.
     */
    private String asyncId(String sysFlag) {
        synchronized (server.requests) {
            for (PushServer.Request request : server.requests) {
                // The path alone is not enough: the analytics device id uses the same endpoint, so
                // the channel's parameter must also be present.
                if (request.path.equals("/api/statis/" + dvid + "/asyncid") && request.param(sysFlag) != null) {
                    return request.param(sysFlag);
                }
            }
        }
        return null;
    }

    @Test
    public void xiaomi() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        // Set before the start, so that registration on this channel uses these values.
        PushManager.setXMPushSetting("2882303761", "5171");
        startAndAwaitRegId("xm", "xm-2882303761-com.obtarel.wzl");

        // The pass-through content carries an id and a nested ex object; the broadcast must keep
        // ex as an object, read back below as ex.k.
        MiPushClient.deliver(app, "pass_through", new MiPushMessage("T", "D", "{\"id\":\"x1\",\"ex\":{\"k\":\"v\"}}"));
        JSONObject msg = new JSONObject(awaitBroadcast("android.mpushservice.action.media.MESSAGE").getStringExtra("message_string"));
        assertEquals("xm", msg.getString("from"));
        assertEquals("x1", msg.getString("id"));
        assertEquals("v", msg.getJSONObject("ex").getString("k"));
    }

    @Test
    public void huawei() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
        startAndAwaitRegId("hw", "hw-HCM-com.obtarel.wzl");

        HmsMessaging.deliver(app, "{\"id\":\"h1\",\"title\":\"T\",\"content\":\"C\"}");
        Intent start;
        // The SDK's deliver starts a service with the messaging-event action. Robolectric only
        // records started services, so other recorded starts are skipped until that intent is
        // found.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!"com.huawei.push.action.MESSAGING_EVENT".equals(start.getAction()));
        // HmsMsgService is created and started by hand with the found intent, playing the system's
        // part so the message reaches the receiver.
        Robolectric.buildService(HmsMsgService.class, start).create().startCommand(0, 1);
        JSONObject msg = new JSONObject(awaitBroadcast("android.mpushservice.action.media.MESSAGE").getStringExtra("message_string"));
        assertEquals("hw", msg.getString("from"));
        assertEquals("h1", msg.getString("id"));
    }

    /** A Huawei message intent whose only extra is an empty "ex" parses to an intent without extras. */
    @Test
    public void huaweiIntentWithOnlyAnEmptyEx() {
        assertNull(HmsPushManager.getInstance().parseMsgFromIntent(new Intent().putExtra("ex", "{}")).getExtras());
    }

    @Test
    public void vivo() throws Exception {
        ShadowBuild.setManufacturer("vivo");
        startAndAwaitRegId("vivo", "vivo-com.obtarel.wzl");

        // This channel's delivery is a notification click, so the expected broadcast is CLICK
        // rather than MESSAGE; the message id is in the content JSON, while ex arrives as a
        // separate map entry.
        PushClient.getInstance(app).deliverNotificationClick(new UPSNotificationMessage("T", "C", "{\"id\":\"v1\"}",
                Collections.singletonMap("ex", "{\"k\":\"v\"}")));
        JSONObject msg = new JSONObject(awaitBroadcast("android.mpushservice.action.media.CLICK").getStringExtra("message_string"));
        assertEquals("vivo", msg.getString("from"));
        assertEquals("v", msg.getJSONObject("ex").getString("k"));
        // The click is reported read under the channel's id.
        assertEquals("v1#@#vivo", server.await("/api/s/read/" + dvid, 10000).param("msgid"));
    }
}
