/*
 * Checks frame-rate tracking while a page shows: slow frames must give one interact event for the
 * page and one aLag event naming a low-fps second. The Choreographer frame delay and looper idling
 * set frame timing, and the page is ended before syncing and uploading, so both events are built
 * before they are read.
 */
package com.ixreza.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.IxreZa;
import com.ixreza.agent.android.harvest.TracedActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LagTest {
    @Rule
    public final AgentRun run = new AgentRun();

    /** Frames 40 ms apart (about 25 fps) while a page shows give its interact event and an aLag event with the worst second. */
    @Test
    public void slowFramesOnAPageGiveInteractAndLagEvents() throws Exception {
        run.start();
        // Frames are spaced 40 ms apart, which is 25 per second.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(40));
        // One second of agent time passes before the page is created.
        run.advance(1000);
        ActivityController<TracedActivity> page = Robolectric.buildActivity(TracedActivity.class).setup();
        // 75 steps of 40 ms run the main looper for 3 s while the page shows.
        for (int frame = 0; frame < 75; frame++) {
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
        }
        // Ending the page before sync and upload is what builds its interact event.
        page.pause().stop();
        run.sync();
        IxreZa.upload();
        page.destroy();

        List<JSONObject> interact = run.events("interact");
        assertEquals(1, interact.size());
        // Entry 1 of mi is the page's onStart.
        assertEquals("TracedActivity/onStart", interact.get(0).getJSONObject("v").getJSONArray("mi").getJSONArray(1).getString(0));
        List<JSONObject> lags = run.events("aLag");
        assertEquals(1, lags.size());
        int fps = lags.get(0).getJSONObject("v").getJSONArray("lr").getJSONObject(0).getInt("fc");
        // 25 fps is expected; the bound of 30 allows for frames at the edges of a second.
        assertTrue("worst second's fps " + fps, fps > 0 && fps <= 30);
    }
}
