/*
 * Runs the full push service against the local PushServer, with the shadowed local server socket
 * serving as the service's lock. Each test starts push through PushTestSupport.startPush, which
 * creates and starts the PushService the SDK asked for, and then waits in awaitConnected until the
 * server reports the device connected. tearDown calls stopPushService before stopping the server,
 * because the service keeps its state in statics that would otherwise carry into the next test.
 * The tests cover the address lookup, heartbeat and reconnect statistics, and message delivery,
 * acks, notification and click.
 */
package com.pingan.papush.push.service;

import static com.pingan.papush.push.PushTestSupport.await;
import static com.pingan.papush.push.PushTestSupport.awaitBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.app.Application;

import com.pingan.papush.push.PushTestSupport;
import com.pingan.papush.push.ShadowLocalServerSocket;
import com.pingan.papush.push.api.HttpApi;
import com.pingan.papush.push.util.PrefUtils;
import com.pingan.papush.push.util.PushUtil;

import localserver.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalServerSocket.class)
public class PushChannelTest {
    private final PushServer server = new PushServer();
    private Application app;
    private String dvid;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        dvid = PushUtil.getDvId(app);
    }

    @After
    public void tearDown() throws Exception {
        PushTestSupport.stopPushService();
        server.stop();
    }

    @Test
    public void startConnectsThroughTheAddressLookup() throws Exception {
        PushTestSupport.startPush();
        // The address lookup goes to /api/q/a/<dvid> with the app name and SDK version as
        // parameters.
        PushServer.Request lookup = server.await("/api/q/a/" + dvid, 10000);
        assertEquals("wzl", lookup.param("app"));
        assertEquals("2.3.8", lookup.param("version"));
        awaitConnected();
    }

    @Test
    public void heartbeatPingsAndReportsTheReconnectCount() throws Exception {
        ServiceController<PushService> service = PushTestSupport.startPush();
        awaitConnected();
        // The first statistics upload after connecting.
        assertNotNull(server.await("/api/statis/" + dvid, 10000));
        // Lets the background work queued so far finish before the line is broken.
        PushTestSupport.drainTaskRunner();
        // The line breaks: the service counts the error and connects again.
        server.dropConnections();
        awaitConnected();
        // Cleared so that the later wait on /api/statis can only match the upload that follows the
        // reconnect.
        server.requests.clear();
        // The next heartbeat comes a day after the last statistics upload.
        PrefUtils.putPref("statis-set-lastTime", 0L);
        PushTestSupport.field(HttpApi.class, "lastCheckTime").set(null, -1L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The heartbeat is a scheduled alarm whose PendingIntent holds the ping intent. Replaying
        // it through startCommand with startId 2 runs what the alarm would have run.
        Intent ping = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        service.withIntent(ping).startCommand(0, 2);

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.pings.size() == 2;
            }
        });
        // The device's ping, then its reply to the server's answer.
        assertEquals(Arrays.asList(1L, 2L), server.pings);
        // A single dropped line, so the reconnect count reported is "1".
        assertEquals("1", server.await("/api/statis/" + dvid, 10000).param("reconnect"));
        assertNotNull("the next heartbeat is armed", alarms.getNextScheduledAlarm());
    }

    @Test
    public void messageIsDeliveredAckedShownAndItsClickReported() throws Exception {
        // A cached-importance process entry makes the app appear to be in the background while
        // messages arrive.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        PushTestSupport.startPush();
        awaitConnected();

        // A message without an action is handed to the app as a MESSAGE broadcast addressed to its
        // package, then acked by id.
        server.send(dvid, "com.obtarel.wzl", "{\"id\":\"m1\",\"title\":\"T1\",\"content\":\"C1\"}");
        final Intent message = awaitBroadcast("android.mpushservice.action.media.MESSAGE");
        assertEquals("com.obtarel.wzl", message.getPackage());
        assertEquals("C1", new JSONObject(message.getStringExtra("message_string")).getString("content"));
        awaitAck("m1");

        // A notification message (action tp 1) whose smode has bit 1 is shown.
        server.send(dvid, "com.obtarel.wzl", "{\"id\":\"m2\",\"title\":\"T2\",\"content\":\"C2\",\"action\":{\"tp\":1},\"smode\":2}");
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.size() == 1;
            }
        });
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("T2", shown.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent acts as a tap; a CLICK_AFTER broadcast with the message id
        // must follow, then an ack for m2.
        shown.contentIntent.send();
        Intent click = awaitBroadcast("android.mpushservice.action.media.CLICK_AFTER");
        assertEquals("m2", new JSONObject(click.getStringExtra("message_string")).getString("id"));
        awaitAck("m2");
    }

    /**
     * Polls the server's ack set for the id through await, which idles the main looper between
     * checks and gives up after 15 s.
     */
    private void awaitAck(final String id) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.acks.contains(id);
            }
        });
    }

    /**
     * Connection is judged by the server side, which tracks the device by its id.
     */
    private void awaitConnected() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.isConnected(dvid);
            }
        });
    }
}
