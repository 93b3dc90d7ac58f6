package com.ixreza.agent.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixreza.agent.android.util.DataSender;
import com.ixreza.urlcollect.HttpReqCollector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.CollectorServer;

/**
 * Test helper: the agent started through IxreZa against the local collector, and the events of
 * its uploads read back from what the collector received. Frames only come when a test moves the
 * clock, so idling the main looper ends.
 */
public final class AgentRun {
    public final CollectorServer collector = new CollectorServer();

    public static AgentRun start() throws Exception {
        return start(IxreZa.withApplicationToken("test-token"));
    }

    /** Starts the agent as set up by the builder. */
    public static AgentRun start(IxreZa agent) throws Exception {
        AgentRun run = collector();
        agent.start(RuntimeEnvironment.getApplication());
        idle();
        return run;
    }

    /** The collector alone, for a test that starts the agent its own way. */
    public static AgentRun collector() throws Exception {
        ShadowChoreographer.setPaused(true);
        // Each test has its own application, and its own requests; the agent keeps the first
        // application it finds, and the hooked requests' addresses for a while.
        ReflectionHelpers.setStaticField(DataSender.class, "appContext", null);
        HttpReqCollector.getInstance().clearPending();
        HttpReqCollector.getInstance().clearUrls();
        AgentRun run = new AgentRun();
        run.collector.start();
        return run;
    }

    /** Runs what is due on the main looper and on the agent's threads. */
    public static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Uploads now (IxreZa.upload) and returns the values of the uploaded events by kind. */
    public Map<String, List<JSONObject>> upload() throws Exception {
        idle();
        IxreZa.upload();
        List<CollectorServer.Received> uploads = collector.on("/upload");
        JSONArray data = uploads.get(uploads.size() - 1).json().getJSONObject("udr").getJSONArray("d");
        Map<String, List<JSONObject>> values = new HashMap<>();
        for (int i = 0; i < data.length(); i++) {
            JSONArray events = data.getJSONObject(i).optJSONArray("e");
            for (int j = 0; events != null && j < events.length(); j++) {
                String kind = events.getJSONObject(j).getString("k");
                if (!values.containsKey(kind)) {
                    values.put(kind, new ArrayList<JSONObject>());
                }
                values.get(kind).add(events.getJSONObject(j).getJSONObject("v"));
            }
        }
        return values;
    }

    public void stop() {
        IxreZa.stopSDK();
        collector.stop();
    }
}
