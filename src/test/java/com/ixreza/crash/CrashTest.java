/*
 * Checks how crashes and user-reported exceptions leave the agent: as crash events, as
 * customexception events, or as a crash report posted to the collector's /config path. The crash
 * helper runs the given work on a thread named "worker" and joins it, so the uncaught-exception
 * handling has finished before any assertion. Each test starts the agent through the AgentRun
 * rule, then reads what the local collector received.
 */
package com.ixreza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.IxreZa;
import com.ixreza.agent.android.harvest.Statistics;

import localserver.CollectorServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @Rule
    public final AgentRun run = new AgentRun();

    /**
     * Joining means the handler has run and the crash is stored by the time this returns.
     */
    private static void crash(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work, "worker");
        thread.start();
        thread.join();
    }

    /** An uncaught exception on any thread is stored and goes up at once as a crash event. */
    @Test
    public void anUncaughtExceptionGoesUpAsACrashEvent() throws Exception {
        run.start();
        // next on an empty list's iterator throws NoSuchElementException, which nothing on the
        // worker thread catches.
        crash(new ArrayList<String>().iterator()::next);

        // The crash is read before any explicit upload, so it must already have gone up.
        List<JSONObject> crashes = run.events("crash");
        assertEquals(1, crashes.size());
        JSONObject crash = crashes.get(0).getJSONObject("v");
        assertEquals("NoSuchElementException", crash.getString("en"));
        assertEquals("worker", crash.getString("tn"));
        // A second upload must not send the same crash again, so the count stays 1.
        IxreZa.upload();
        assertEquals(1, run.events("crash").size());
    }

    /** After a crash in the agent's own code, user exceptions go to the collector's config address as its own crash report. */
    @Test
    public void afterACrashOfTheAgentItsOwnReportGoesToTheConfigAddress() throws Exception {
        run.start();
        crash(() -> {
            throw new IllegalStateException("agent fault");
        });
        Statistics.setUserException("PayError", "timeout", "at pay()");
        // Advancing 10 s of agent time lets the scheduled sending run.
        run.advance(10000);

        // The first /config call is the agent's own, so the report is the second.
        AgentRun.await("crash report", () -> run.collector.on("/config").size() == 2);
        CollectorServer.Received report = run.collector.on("/config").get(1);
        assertEquals("crash", report.json().getJSONObject("cr").getJSONArray("e").getJSONObject(0).getString("k"));
        assertEquals("test-token", report.json().getJSONObject("h").getJSONObject("ai").getString("ai"));
    }

    /** User-defined exceptions (DefinedCrashReporter, Statistics) go up as customexception events, once. */
    @Test
    public void userExceptionsGoUpAsCustomExceptionEvents() throws Exception {
        run.start();
        DefinedCrashReporter.recordDefinedCrash("LoginError", "no session", "at login()");
        Statistics.setUserException("PayError", "timeout", "at pay()");
        IxreZa.upload();
        // Uploading twice checks that each exception is sent only once.
        IxreZa.upload();

        List<String> names = new ArrayList<>();
        for (JSONObject event : run.events("customexception")) {
            names.add(event.getJSONObject("v").getString("en"));
        }
        // Event order is not fixed, so names are sorted before comparing.
        names.sort(null);
        assertEquals("[LoginError, PayError]", names.toString());
    }
}
