/*
 * Runs one pull round. setPullOptions turns pulling on, a fake second app is registered for the
 * MESSAGE action, and GTPull.startPull is called while the SDK's background thread is held by a
 * latch. Before releasing the thread, the test marks PushService as running. It then expects a
 * pull report on the server naming GTPull with pull type "1", the same type stored locally, a PULL
 * broadcast, and a started PushService in the other app with PullType "2" after this app's own
 * start with "1".
 */
package com.pingan.papush.gtpull;

import static com.pingan.papush.push.PushTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.pingan.papush.push.PushManager;
import com.pingan.papush.push.PushTestSupport;
import com.pingan.papush.push.api.TaskRunner;
import com.pingan.papush.push.service.PushService;
import com.pingan.papush.push.util.PushUtil;

import localserver.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PullTest {
    private final PushServer server = new PushServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The pulls that earlier tests' starts left on the SDK's thread run before the other app is
        // installed, so the only services started below are this test's.
        PushTestSupport.drainTaskRunner(3000);
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Earlier starts are cleared so that the first intent collected below is this test's own
        // service start.
        shadowOf(app).clearStartedServices();
        PushTestSupport.withoutOaidServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pullStartsTheStoppedServiceReportsItAndPullsTheOtherApps() throws Exception {
        PushManager.setPullOptions(app, true);
        // Another app on the device receives push messages.
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.other.app";
        other.activityInfo.name = "com.other.app.Receiver";
        // The package manager now lists com.other.app as answering the MESSAGE action; this is the
        // app the pull is expected to start afterwards.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.mpushservice.action.media.MESSAGE"), other);

        // The background thread waits while the pull brings the service up.
        final CountDownLatch hold = new CountDownLatch(1);
        // A blocking task keeps the SDK's background thread busy, so any work startPull hands to
        // it waits until the service is marked running and the latch opens.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
            }
        });
        // The pull type "1" given here is expected back as pullType on the server, as the stored
        // pull type, and as the PullType extra of this app's own start.
        GTPull.getInstance().startPull(app, "1");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushService.class);
        // Set after startPull returns but before the thread resumes, so the queued work finds
        // PushService already up.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        hold.countDown();

        // Waits up to 10000 ms for the pull report, whose path carries the device id.
        PushServer.Request pull = server.await("/api/dv/" + PushUtil.getDvId(app) + "/pull", 10000);
        assertEquals(GTPull.class.getName(), pull.param("componentName"));
        assertEquals("1", pull.param("pullType"));
        assertEquals("1", PushUtil.getPullType(app));
        assertEquals("1", PushTestSupport.awaitBroadcast("android.mpushservice.action.intent.PULL").getStringExtra("from"));

        final List<Intent> started = new ArrayList<Intent>();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each call to getNextStartedService removes the intent it returns, so every
                // recorded start is moved into started. Polling stops once the last intent
                // collected belongs to com.other.app.
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    started.add(intent);
                }
                return !started.isEmpty() && "com.other.app".equals(started.get(started.size() - 1).getComponent().getPackageName());
            }
        });
        Intent otherService = started.get(started.size() - 1);
        assertEquals(PushService.class.getName(), otherService.getComponent().getClassName());
        // The other app is pulled with type "2", while the first start, this app's own, kept the
        // "1" passed to startPull.
        assertEquals("2", otherService.getStringExtra("PullType"));
        assertEquals("1", started.get(0).getStringExtra("PullType"));
    }
}
