package com.pingan.papush.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.os.Looper;

import com.pingan.papush.push.api.TaskRunner;
import com.pingan.papush.push.service.PushService;
import com.pingan.papush.push.service.SocketClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts push as the app does and plays the system's part: the service that the SDK asks for is
 * created and started. The SDK keeps its service state in statics, which outlive Robolectric's
 * per-test application, so stopPushService ends it between tests.
 */
public class PushTestSupport {

    /**
     * A device without the OAID services (Robolectric would bind them and hand a null binder):
     * binding them fails, as it does on such a device.
     */
    public static void withoutOaidServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        app.declareActionUnbindable("com.uodis.opendevice.OPENIDS_SERVICE");
    }

    /** PushManager.startPushService, then the PushService it asked for. */
    public static ServiceController<PushService> startPush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        withoutOaidServices();
        PushManager.startPushService(app, null);
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                return started[0] != null;
            }
        });
        return Robolectric.buildService(PushService.class, started[0]).create().startCommand(0, 1);
    }

    /** Waits up to 15 s for the condition, running the main looper meanwhile. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The last broadcast with the action, waiting for it. */
    public static Intent awaitBroadcast(final String action) throws Exception {
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if (action.equals(intent.getAction())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits until the SDK's background thread has run what was handed to it (and what that handed on). */
    public static void drainTaskRunner() throws Exception {
        drainTaskRunner(0);
    }

    /**
     * As drainTaskRunner, and then what falls due within delayMillis: the thread outlives each test,
     * so a start in an earlier test leaves its pull of the other apps due 3 s later.
     */
    public static void drainTaskRunner(long delayMillis) throws Exception {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            TaskRunner.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            }, i == 2 ? delayMillis : 0);
            done.await(15, TimeUnit.SECONDS);
        }
    }

    public static void stopPushService() throws Exception {
        Class<?> helperClass = Class.forName("com.pingan.papush.push.service.PushServiceHelper");
        Object helper = field(helperClass, "instance").get(null);
        if (helper != null) {
            field(helperClass, "running").set(helper, false);
            ((LocalServerSocket) field(helperClass, "lockSocket").get(helper)).close();
            ((SocketClient) field(helperClass, "client").get(helper)).close();
            field(helperClass, "instance").set(null, null);
        }
        field(SocketClient.class, "instance").set(null, null);
        field(PushService.class, "initialized").set(null, false);
    }

    public static Field field(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
