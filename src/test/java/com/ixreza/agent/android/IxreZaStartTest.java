/*
 * Checks agent start-up. run.start() returns the AgentContext, and the test checks that it is the
 * one Agent holds, that it is STARTED, that its handler thread is alive, and that CrashCollector
 * is the default uncaught-exception handler. The second test seeds run.collector.settings before
 * start, so the config reply fetched during start shapes AgentConfig.
 */
package com.ixreza.agent.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.core.AgentState;
import com.ixreza.crash.CrashCollector;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IxreZaStartTest {
    @Rule
    public final AgentRun run = new AgentRun();

    /** Start passes its gates, creates and starts the modules and the agent thread, and fetches the config. */
    @Test
    public void startRunsTheAgentAndFetchesTheConfig() throws Exception {
        AgentContext agent = run.start();

        assertSame(agent, Agent.getImpl());
        assertEquals(AgentState.STARTED, agent.getState());
        assertTrue(agent.getHandlerThread().isAlive());
        assertTrue(agent.getActivityMonitor().isEnabled());
        assertSame(CrashCollector.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        JSONObject request = run.collector.on("/config").get(0).json();
        assertEquals("test-token", request.getJSONObject("h").getJSONObject("ai").getString("ai"));
        // The config request header carries the app token under h.ai.ai and the agent id under
        // h.di.di.
        assertEquals(IxreZa.getIxreZaId(), request.getJSONObject("h").getJSONObject("di").getString("di"));
        assertTrue(agent.getUploader().canUpload());
    }

    /** The config reply switches modules off and sets addresses, thresholds and the upload cycle. */
    @Test
    public void theConfigReplySwitchesModulesAndSetsValues() throws Exception {
        // Settings must be in place before run.start(), which fetches the config. With mct listing
        // only Crash and Activity, crash stays on while lag and net are expected off.
        run.collector.settings.put("mct", Arrays.asList("Crash", "Activity"));
        run.collector.settings.put("pa", "127.0.0.1:18080;127.0.0.1:18086");
        run.collector.settings.put("smi", "stat-9");
        run.collector.settings.put("dbcs", Arrays.asList(30));
        run.collector.settings.put("mcs", Arrays.asList("{\"n\":\"view\",\"c\":100,\"tv\":5000000}"));
        run.start();

        AgentConfig config = AgentConfig.getInstance();
        assertFalse(config.isLagMonitorEnabled());
        assertFalse(config.isNetEnabled());
        assertTrue(config.isCrashEnabled());
        // The pa value is expected to be split on ";" into two ping addresses.
        assertEquals(Arrays.asList("127.0.0.1:18080", "127.0.0.1:18086"), Arrays.asList(config.getPingAddresses()));
        assertEquals(5000000, config.getSlowViewThreshold(), 0);
        // Advancing 30000 ms matches the dbcs cycle of 30 seconds, so one timed upload is sent,
        // and it carries the smi "stat-9".
        run.advance(30000);
        JSONObject data = run.uploads().get(0).getJSONObject("udr").getJSONArray("d").getJSONObject(0);
        assertEquals("stat-9", data.getString("smi"));
    }
}
