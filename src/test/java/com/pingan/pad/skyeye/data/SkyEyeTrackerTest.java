package com.pingan.pad.skyeye.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import localserver.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class SkyEyeTrackerTest {

    /**
     * An event and an error go through the store into one upload, and once the server has
     * taken it the store no longer holds them.
     */
    @Test
    public void eventsAndErrorsAreStoredAndUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        AnalyticsServer server = new AnalyticsServer(ApiConstants.PAYLOAD_KEY);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        try {
            // Hold the SDK's processing thread so the event and the error go into one package.
            shadowOf(ProcessingQueue.getHandler().getLooper()).pause();
            SkyEyeTracker.init(app);
            SkyEyeTracker.onEvent(app, "pay", "done", Collections.singletonMap("orderId", "42"));
            SkyEyeTracker.onEvent(app, "");
            // As after a recent reply, the submit waits for the session timeout: let the time pass.
            SkyEyePrefs.setShorttimeLongK(System.currentTimeMillis());
            shadowOf(ProcessingQueue.getHandler().getLooper()).unPause();
            Object received = null;
            for (int i = 0; i < 10 && received == null; i++) {
                received = server.takeUpload(2000);
                ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
            }
            Map<?, ?> upload = (Map<?, ?>) received;
            assertEquals("wzl", upload.get("appId"));
            Map<?, ?> event = null;
            String errors = "";
            for (Object item : (List<?>) upload.get("items")) {
                Map<?, ?> session = (Map<?, ?>) ((Map<?, ?>) item).get("session");
                Map<?, ?> error = (Map<?, ?>) ((Map<?, ?>) item).get("error");
                if (session != null) {
                    for (Object stored : (List<?>) session.get("events")) {
                        event = "pay".equals(((Map<?, ?>) stored).get("id")) ? (Map<?, ?>) stored : event;
                    }
                }
                if (error != null) {
                    errors += error.get("message");
                }
            }
            assertEquals("done", event.get("label"));
            assertEquals(Collections.singletonMap("orderId", "42"), event.get("params"));
            assertTrue(errors, errors.contains("eventId=\"\""));

            // The reply marks what was sent: the event and the error leave the store.
            DataProvider store = SkyEyeTracker2.ProviderFactory.getProvider(1);
            boolean[] over = new boolean[1];
            for (int i = 0; i < 100 && !store.getEvents("Id123456789", 102400L, new long[1], new ArrayList<String>(), over).isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(store.getEvents("Id123456789", 102400L, new long[1], new ArrayList<String>(), over).isEmpty());
            for (ReportItem stored : store.getErrors(102400L, over)) {
                assertTrue(!stored.error.message.contains("eventId=\"\""));
            }
        } finally {
            server.stop();
        }
    }

    /** A package the server refuses comes back with the server's status and reply, not as 600. */
    @Test
    public void aRefusedPackageKeepsTheServersStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        AnalyticsServer server = new AnalyticsServer(ApiConstants.PAYLOAD_KEY);
        server.start();
        try {
            DnsHttpClient.HttpResult result = DnsHttpClient.postWithFallback(app, "127.0.0.1:" + AnalyticsServer.PORT,
                    "track-1", "http://127.0.0.1:" + AnalyticsServer.PORT + "/access.php?m=msgpack&crc=0", "", new byte[]{1});
            assertEquals(400, result.statusCode);
            assertEquals("{\"error\":\"crc\"}", result.body);
        } finally {
            server.stop();
        }
    }

    /** An uploaded error leaves the store on its own: a stored error with the same text stays. */
    @Test
    public void uploadedErrorLeavesItsUnsentDuplicateStored() {
        SdkConfig.appContext = RuntimeEnvironment.getApplication();
        DataProvider store = SkyEyeTracker2.ProviderFactory.getProvider(1);
        store.addThrowable(1L, "twice");
        store.addThrowable(2L, "twice");
        store.putList("error_report", Collections.singletonList("twice"));
        int left = 0;
        for (ReportItem stored : store.getErrors(102400L, new boolean[1])) {
            left += "twice".equals(stored.error.message) ? 1 : 0;
        }
        assertEquals(1, left);
    }

    /** A location given with an event while the app is in the foreground is not marked background. */
    @Test
    public void locationInTheForegroundIsNotMarkedBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        SkyEyeTracker2.onResume(app, "Main", false, false);
        SkyEyeTracker.onEvent(app, "visit", null, Collections.singletonMap("black_box_gps", "121.47,31.23"));
        DataProvider store = SkyEyeTracker2.ProviderFactory.getProvider(1);
        EventRecord location = null;
        for (int i = 0; i < 100 && location == null; i++) {
            Thread.sleep(100);
            for (EventRecord stored : store.getEvents("Id123456789", 102400L, new long[1], new ArrayList<String>(), new boolean[1])) {
                location = "$BindEvent$Location$LBS".equals(stored.id) ? stored : location;
            }
        }
        assertEquals(false, location.params.get("isBackground"));
    }

    /**
     * The id reaches the listener the push SDK hands in by reflection, and is the same when it
     * is read back from storage.
     */
    @Test
    public void deviceIdReachesTheListenerAndStaysTheSame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String first = askLikeThePushSdk(app);
        DeviceIdHelper2.cookieId = null;
        assertEquals(first, askLikeThePushSdk(app));
        assertTrue(first, first.matches("[0-9][0-9a-f]{32}"));
    }

    private static String askLikeThePushSdk(Context context) throws Exception {
        Class<?> tracker = Class.forName("com.pingan.pad.skyeye.data.SkyEyeTracker");
        Class<?> listenerType = Class.forName("com.pingan.pad.skyeye.data.SkyEyeTracker$IdentifierListener");
        final BlockingQueue<String> ids = new LinkedBlockingQueue<String>();
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class[]{listenerType},
                (proxy, method, args) -> "onSupport".equals(method.getName()) && ids.add((String) args[0]) ? null : null);
        tracker.getMethod("getDeviceId", Context.class, listenerType).invoke(null, context, listener);
        return ids.poll(10, TimeUnit.SECONDS);
    }
}
