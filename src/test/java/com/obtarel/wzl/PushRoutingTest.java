/*
 * Checks where push messages and notification clicks go, depending on the app's state. After
 * sdkInit, a message from the local push server reaches JS as a PAPushNofication event. A click
 * while the app's task sits behind the home screen brings the launch activity forward and forwards
 * the message to JS. A click with no app running launches it with the message in a pushMsg bundle
 * and sends nothing to JS.
 */
package com.obtarel.wzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pingan.papush.base.NotificationHandler;
import com.pingan.papush.push.util.PushUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Push messages and notification clicks routed by PAPushMessageReceiver to the app and its JS side. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest extends StartedAppTest {
    /**
     * A clicked notification's payload, which the tests expect to be passed on unchanged.
     */
    private static final String CLICKED = "{\"title\":\"T\",\"content\":\"C2\"}";

    @Test
    public void messageFromThePushServerReachesJs() throws Exception {
        startApp();
        sdkInit();
        push.send(PushUtil.getDvId(app), app.getPackageName(), "{\"id\":\"m1\",\"title\":\"T1\",\"content\":\"C1\"}");
        await(() -> !js.isEmpty());
        assertTrue(js.get(0), js.get(0).startsWith("PAPushNofication {params={\"id\":\"m1\""));
        assertTrue(js.get(0), js.get(0).contains("\"content\":\"C1\""));
    }

    @Test
    public void clickBringsTheAppForwardAndForwardsTheMessage() throws Exception {
        // Pausing and stopping the started activity leaves the app in the background, as the home
        // key would.
        startApp().pause().stop();
        // The system's task list: the home screen's task on top of the app's.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(
                task(new ComponentName("com.android.launcher", "Home")), task(AppHost.launchIntent().getComponent())));
        // The click handler reads this task list, with the home task first and the app's task
        // behind it.
        NotificationHandler.handleNotificationClick(app, CLICKED);
        await(() -> !js.isEmpty());

        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(AppHost.launchIntent().getComponent(), forward.getComponent());
        // Exactly these two flags, which bring the app's existing task forward instead of building
        // a new one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, forward.getFlags());
        assertEquals(Collections.singletonList("PAPushNofication {params=" + CLICKED + "}"), js);
    }

    @Test
    public void clickWhileTheAppIsNotRunningLaunchesItWithTheMessage() throws Exception {
        // startApp is not called, so no activity of the app exists when the click arrives.
        NotificationHandler.handleNotificationClick(app, CLICKED);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(AppHost.launchIntent().getComponent(), launch.getComponent());
        assertEquals(CLICKED, launch.getBundleExtra("pushMsg").getString("msg"));
        assertTrue(js.isEmpty());
    }

    /**
     * Builds a task with a single activity: its base and top are the same component.
     */
    private static ActivityManager.RunningTaskInfo task(ComponentName activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = activity;
        task.topActivity = activity;
        return task;
    }
}
