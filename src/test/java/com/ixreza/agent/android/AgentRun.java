package com.ixreza.agent.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;

import localserver.CollectorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The agent against the local collector: starts the collector, starts the agent as the app does,
 * and moves the clock. Frames come only as the clock moves (a free-running Choreographer would
 * move the clock by itself and fire the agent's timers back to back).
 */
public class AgentRun extends ExternalResource {
    /** The uptime a test ended at: each test goes on from it, as one process's uptime only grows. */
    private static long uptimeMs;
    public final CollectorServer collector = new CollectorServer();
    public Application app;

    @Override
    protected void before() throws Throwable {
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // Each test is a later run in the same process: uptime goes on, and the app is this test's.
        long behind = Math.max(uptimeMs, AgentConfig.getInstance().getBaseUptimeMs()) - SystemClock.uptimeMillis();
        if (behind > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        }
        ReflectionHelpers.setStaticField(DataSender.class, "appContext", null);
        collector.start();
    }

    /**
     * The agent's stores outlive a test in this JVM as they outlive a run on a device: an upload
     * hands the stored crashes and exceptions to the collector, which clears them, and crash-only
     * mode (kept until the app's data is cleared) ends with the test.
     */
    @Override
    protected void after() {
        IxreZa.upload();
        ActivityTracker.putBooleanPref(DataSender.getContext(), "CrashSafeGuard", "safeGuard", false);
        IxreZa.stopSDK();
        // The next test's app has not stopped the agent (its WebView hooks are on).
        AgentConfig.getInstance().enabled.set(true);
        collector.stop();
        uptimeMs = SystemClock.uptimeMillis();
    }

    /** IxreZa's start as the app calls it, then waits until the agent thread has handled the config. */
    public AgentContext start() throws Exception {
        IxreZa.withApplicationToken("test-token").start(app);
        sync();
        return AgentContext.getInstance();
    }

    /**
     * Waits until the agent's threads (each looper but the main one) have handled every message
     * that is due, running the main looper's due tasks meanwhile (the ANR watchdog waits on them).
     */
    public void sync() throws Exception {
        for (int pass = 0; pass < 2; pass++) {
            List<CountDownLatch> latches = new ArrayList<>();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                CountDownLatch done = new CountDownLatch(1);
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                        && new Handler(looper).post(done::countDown)) {
                    latches.add(done);
                }
            }
            for (CountDownLatch done : latches) {
                for (int i = 0; i < 400 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
                    ShadowLooper.idleMainLooper();
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper while the clock moves on by ms (timers on every thread fire), then syncs. */
    public void advance(long ms) throws Exception {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        sync();
    }

    /** Waits (real time, other threads at work) until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The uploads the collector received, as JSON. */
    public List<JSONObject> uploads() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (CollectorServer.Received r : collector.on("/upload")) {
            list.add(r.json());
        }
        return list;
    }

    /** The events of the given kind in every upload received ("k" is the kind, "v" the value). */
    public List<JSONObject> events(String kind) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject upload : uploads()) {
            JSONArray data = upload.getJSONObject("udr").getJSONArray("d");
            for (int i = 0; i < data.length(); i++) {
                JSONArray events = data.getJSONObject(i).optJSONArray("e");
                for (int j = 0; events != null && j < events.length(); j++) {
                    if (kind.equals(events.getJSONObject(j).getString("k"))) {
                        list.add(events.getJSONObject(j));
                    }
                }
            }
        }
        return list;
    }

    /** The values ("v") of the events of the given kind in every upload received. */
    public List<JSONObject> values(String kind) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject event : events(kind)) {
            list.add(event.getJSONObject("v"));
        }
        return list;
    }

    /** Uploads now, as IxreZa.upload does, once the agent's threads are done. */
    public void upload() throws Exception {
        sync();
        IxreZa.upload();
    }
}
