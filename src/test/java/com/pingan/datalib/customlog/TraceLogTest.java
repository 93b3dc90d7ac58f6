/*
 * Exercises TraceLog's public calls against the local tracking server and palog.db. They cover
 * custom events, the user account, personal-info events, global key-values forwarded to the
 * analytics SDK, and the dev environment. Every test brings the SDK up with initSdk, so rows 0 and
 * 1 are the SDK's start events and the test's own rows begin at index 2.
 */
package com.pingan.datalib.customlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pingan.datalib.DatalibTestSupport;
import com.pingan.datalib.TrackInitial;
import com.pingan.datalib.cominfo.CommonBean;
import com.pingan.datalib.util.Constant;
import com.pingan.pad.skyeye.data.EventRecord;
import com.pingan.pad.skyeye.data.SdkConfig;
import com.pingan.pad.skyeye.data.SkyEyeTracker2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TraceLogTest extends DatalibTestSupport {

    @Test
    public void customEventIsStoredThenUploadedWithTheTenthRow() throws Exception {
        // Called before init and before the INTERNET permission; the row indexes below show this
        // event was not stored.
        TraceLog.onEvent(app, "early");
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        initSdk();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("amount", 3);
        // The attributes are merged into the row's ext JSON beside logLabel, and the number 3 is
        // stored as the string "3".
        TraceLog.onEvent(app, "buy", "index1", attributes);

        JsonObject row = rows().get(2);
        assertEquals("buy", row.get("eventID").getAsString());
        // With no activity started, the row's page id is MainApplication.
        assertEquals("MainApplication", row.get("pageID").getAsString());
        assertEquals(json("{\"logLabel\":\"index1\",\"amount\":\"3\"}"), json(row.get("ext").getAsString()));
        // forwarded to the analytics SDK, whose store holds it too
        await(() -> {
            for (EventRecord event : SkyEyeTracker2.ProviderFactory.getProvider(1)
                    .getEvents("Id123456789", 102400L, new long[1], new ArrayList<String>(), new boolean[1])) {
                if ("buy".equals(event.id) && "index1".equals(event.label)) {
                    return true;
                }
            }
            return false;
        });

        // Seven more events bring the stored rows to ten (two start events, buy and seven views),
        // and the tenth starts the upload.
        for (int i = 0; i < 7; i++) {
            TraceLog.onEvent(app, "view");
        }
        // The upload must send all rows and leave the table empty.
        await(() -> server.uploads.size() == 1 && rows().isEmpty());
        JsonObject body = json(server.uploads.get(0));
        assertEquals("wzl-app", body.get("appId").getAsString());
        JsonArray data = JsonParser.parseString(body.get("data").getAsString()).getAsJsonArray();
        assertEquals(10, data.size());
        JsonObject uploaded = data.get(2).getAsJsonObject();
        assertEquals("buy", uploaded.get("eventID").getAsString());
        // Uploaded rows carry the official channel id, and ts equals the stored value.
        assertEquals("official", uploaded.get("chanID").getAsString());
        assertEquals(row.get("ts").getAsLong(), uploaded.get("ts").getAsLong());
    }

    @Test
    public void userAccountIsRecordedAndCarriedByLaterEvents() throws Exception {
        initSdk();
        // Setting the account stores a $10002 row of its own with the account and a NULL page id;
        // later events carry the account too.
        TraceLog.setUserAccount("u-42");
        TraceLog.onEvent(app, "after");

        List<JsonObject> rows = rows();
        assertEquals("$10002", rows.get(2).get("eventID").getAsString());
        assertEquals("u-42", rows.get(2).get("userAcc").getAsString());
        assertTrue(rows.get(2).get("pageID").isJsonNull());
        assertEquals("u-42", rows.get(3).get("userAcc").getAsString());
    }

    @Test
    public void personalInfoEventsAndTheDeviceId() throws Exception {
        // Before init the device id is a single space.
        assertEquals(" ", TraceLog.getDeviceId(app));
        // A visit before init; the row slice below starting at index 2 shows it was not kept.
        TraceLog.onVisitEvent(app, "user1", null, null, "Pay", (Map<String, String>) null);
        initSdk();
        assertEquals(CommonBean.device_id, TraceLog.getDeviceId(app));

        TraceLog.onVisitEvent(app, "user1", "order1", "scene1", "Pay", Collections.singletonMap("k", "v"));
        TraceLog.onExitEvent(app, "user1", "order1", "scene1", "Pay", (Map<String, String>) null);
        TraceLog.onGPSEvent(app, Collections.singletonMap("lati", "31.2"));
        TraceLog.onOpenPushEvent(app, (Map<String, String>) null);

        // Rows 2 to 5 are the four personal-info events in call order.
        List<JsonObject> rows = rows().subList(2, 6);
        assertEquals("visit", rows.get(0).get("eventID").getAsString());
        assertEquals("user1", rows.get(0).get("userAcc").getAsString());
        JsonObject visit = json(rows.get(0).get("ext").getAsString());
        assertEquals("Pay", visit.get("pageName").getAsString());
        assertEquals("order1", visit.get("orderId").getAsString());
        assertEquals("scene1", visit.get("sceneId").getAsString());
        assertEquals("v", visit.get("k").getAsString());
        // root reads 0 under Robolectric, and only the presence of the battery and Wi-Fi keys is
        // checked.
        assertEquals("0", visit.get("root").getAsString());
        assertTrue(visit.has("batteryLevel") && visit.has("wifiSsid"));
        JsonObject exit = json(rows.get(1).get("ext").getAsString());
        assertEquals("exit", rows.get(1).get("eventID").getAsString());
        assertTrue(exit.get("pageHoldTime").getAsLong() >= 0);
        assertEquals("gps", rows.get(2).get("eventID").getAsString());
        assertEquals("31.2", json(rows.get(2).get("ext").getAsString()).get("lati").getAsString());
        assertEquals("openPush", rows.get(3).get("eventID").getAsString());
        assertEquals("1", json(rows.get(3).get("ext").getAsString()).get("openPush").getAsString());
        // The open-push row stores the text null as its page id, unlike the JSON null of the
        // $10002 row.
        assertEquals("null", rows.get(3).get("pageID").getAsString());
    }

    @Test
    public void analyticsCallsFollowThePadSwitchWhileEventsAreStoredAnyway() throws Exception {
        initSdk();
        TraceLog.setGlobalKV("tab", "home");
        // While the pad switch is on, global key-values reach SdkConfig.extraParams at once.
        assertEquals("home", SdkConfig.extraParams.get("tab"));
        TraceLog.removeGlobalKV("tab");
        assertFalse(SdkConfig.extraParams.containsKey("tab"));

        // The server now answers isPadOpen 0, the config is pulled again, and the await waits
        // until the new value is in.
        server.isPadOpen = 0;
        TrackInitial.pullPropertyInfo(app);
        await(() -> Constant.propertyBean.getData().getIsPadOpen() == 0);
        TraceLog.setGlobalKV("tab", "mine");
        TraceLog.onEvent(app, "padOff");
        // With the switch off, setGlobalKV no longer reaches the analytics SDK, yet the event
        // still goes into palog.db.
        assertFalse(SdkConfig.extraParams.containsKey("tab"));
        assertEquals("padOff", rows().get(rows().size() - 1).get("eventID").getAsString());
    }

    @Test
    public void theDevServerSettingStillReachesTheLocalServer() throws Exception {
        // Debug on with the dev environment; stopAll switches back to production.
        TraceLog.isdebug(true, TraceLog.ENV_TYPE_DEV);
        initSdk();
        assertTrue(com.pingan.pad.skyeye.data.SkyEyeTracker.TEST_ON);
        // Started by hand; the upload still lands on the local server.
        com.pingan.datalib.net.UploadLog.uploadLogHandler();
        await(() -> server.uploads.size() == 1);
        assertFalse(server.uploads.get(0).isEmpty());
    }
}
