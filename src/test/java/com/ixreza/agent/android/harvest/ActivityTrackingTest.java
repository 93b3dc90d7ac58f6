package com.ixreza.agent.android.harvest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Intent;

import com.ixreza.activity.ActivityCollector;
import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.IxreZa;
import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.foreground.AppForegroundMonitor;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackingTest {
    private static final String PAGE = TracedActivity.class.getName();

    @Rule
    public final AgentRun run = new AgentRun();

    private static ActivityController<TracedActivity> open() {
        return Robolectric.buildActivity(TracedActivity.class).setup();
    }

    private List<String> values(String kind, String key) throws Exception {
        List<String> list = new ArrayList<>();
        for (JSONObject event : run.events(kind)) {
            list.add(event.getJSONObject("v").optString(key));
        }
        return list;
    }

    /** An activity's hooks give a view event when it starts and when it ends, and an action-chain entry. */
    @Test
    public void anActivityGivesViewEventsAndTheActionChain() throws Exception {
        run.start();
        ActivityController<TracedActivity> page = open();
        run.advance(2000);
        page.pause().stop();
        run.sync();
        IxreZa.upload();

        List<JSONObject> views = run.events("view");
        JSONObject ended = views.get(views.size() - 1).getJSONObject("v");
        assertEquals(PAGE, ended.getString("n"));
        assertEquals(2, ended.getInt("m"));
        assertEquals(TracedActivity.WORK_MS * 1000, ended.getLong("lt"));
        assertTrue(ended.getLong("st") >= 2000000);
        assertTrue(ActivityCollector.buildActivityString(AgentConfig.nowMillis()).endsWith("@" + PAGE));
        page.destroy();
    }

    /** The first launch, a later cold start and a return from the background give launch events 1, 2 and 3. */
    @Test
    public void launchesGiveFirstColdAndHotLaunchEvents() throws Exception {
        // The application (MainApplication) has marked the first launch.
        run.start();
        ActivityController<TracedActivity> page = open();
        IxreZa.upload();
        page.pause().stop().destroy();

        AppStaticUtils.onAppStarted(run.app);
        page = open();
        IxreZa.upload();

        page.pause().stop();
        run.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        run.sync();
        page.restart().start().resume();
        run.sync();
        IxreZa.upload();
        page.pause().stop().destroy();

        assertEquals("[1, 2, 3]", values("launch", "t").toString());
    }

    /** Leaving the app gives a background statechange and the background upload; coming back, a foreground one. */
    @Test
    public void backgroundAndForegroundGiveStatechangesAndTheBackgroundUpload() throws Exception {
        run.start();
        ActivityController<TracedActivity> page = open();
        page.pause().stop();
        run.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        run.sync();
        assertEquals(1, run.uploads().size());
        assertTrue(values("statechange", "t").contains("3"));

        page.restart().start().resume();
        run.sync();
        IxreZa.upload();
        assertTrue(values("statechange", "t").contains("2"));
        page.pause().stop().destroy();
    }

    /** An unlock while the activity shows does not hold the app in the foreground once it ends. */
    @Test
    public void afterAnUnlockEndingTheActivityStillGivesTheBackground() throws Exception {
        run.start();
        ActivityController<TracedActivity> page = open();
        run.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        run.sync();
        page.pause().stop().destroy();
        run.advance(31000);
        assertTrue(AppForegroundMonitor.isInBackground());
        // The next test starts with the app in the foreground again.
        page = open();
        run.sync();
        page.pause().stop().destroy();
    }
}
