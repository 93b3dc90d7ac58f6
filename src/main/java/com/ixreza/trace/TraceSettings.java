package com.ixreza.trace;

import android.os.SystemClock;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.MethodInfoBean;
import com.ixreza.core.AgentConfig;
import com.ixreza.urlcollect.HttpReqCollector;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Turns the lifecycle and method hooks into method spans ("Class/method", µs on the agent's time
 * base): onCreate from traceResume to traceStart, onStart from tracePause to tracePauseEnd,
 * onResume from traceDisplay to traceLaunchEnd, a fragment's onCreateView from tracePauseStart to
 * traceEnd, and any span opened by startSpan until endSpan, named after the page shown. The
 * finished spans wait for the interact collector; at most MAX_SPANS are kept.
 */
public final class TraceSettings {
    private static final int MAX_SPANS = 500;
    private static final long MAX_METHOD_DURATION_US = 60000000L;
    private static final Map<String, MethodInfoBean> OPEN = new ConcurrentHashMap<>();
    private static final List<MethodInfoBean> FINISHED = new ArrayList<>();
    private static final Map<Long, String> THREAD_NAMES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    private TraceSettings() {
    }

    private static String simpleName(String activityName) {
        return activityName.substring(activityName.lastIndexOf('.') + 1);
    }

    private static void open(String key, String name, long uptimeMs) {
        MethodInfoBean span = new MethodInfoBean();
        span.mName = name;
        span.mStartTimeUs = AgentConfig.convertUptime(uptimeMs);
        span.mThreadId = Thread.currentThread().getId();
        THREAD_NAMES.put(span.mThreadId, Thread.currentThread().getName());
        OPEN.put(key, span);
    }

    private static void close(String key, long uptimeMs) {
        MethodInfoBean span = OPEN.remove(key);
        if (span != null) {
            span.mEndTimeUs = AgentConfig.convertUptime(uptimeMs);
            synchronized (FINISHED) {
                if (FINISHED.size() >= MAX_SPANS) {
                    FINISHED.remove(0);
                }
                FINISHED.add(span);
            }
        }
    }

    private static void openLifecycle(String activityName, String method, long uptimeMs) {
        String name = simpleName(activityName) + "/" + method;
        open(name, name, uptimeMs);
    }

    private static void closeLifecycle(String activityName, String method) {
        close(simpleName(activityName) + "/" + method, SystemClock.uptimeMillis());
    }

    public static void traceResume(String activityName, long uptimeMs) {
        openLifecycle(activityName, "onCreate", uptimeMs);
    }

    public static void traceStart(String activityName) {
        closeLifecycle(activityName, "onCreate");
    }

    public static void tracePause(String activityName, long uptimeMs) {
        openLifecycle(activityName, "onStart", uptimeMs);
    }

    public static void tracePauseEnd(String activityName) {
        closeLifecycle(activityName, "onStart");
    }

    public static void traceDisplay(String activityName, long uptimeMs) {
        openLifecycle(activityName, "onResume", uptimeMs);
    }

    public static void traceLaunchEnd(String activityName, long uptimeMs) {
        close(simpleName(activityName) + "/onResume", uptimeMs);
    }

    public static void tracePauseStart(String fragmentName, long uptimeMs) {
        openLifecycle(fragmentName, "onCreateView", uptimeMs);
    }

    public static void traceEnd(String fragmentName) {
        closeLifecycle(fragmentName, "onCreateView");
    }

    public static String newTraceId() {
        return "t" + IDS.incrementAndGet();
    }

    /** Opens a span of the page being shown ("Page/name", so that it goes up with the page); a start time of 0 means now. */
    public static void startSpan(String id, String name, int type, long uptimeMs) {
        open(id, simpleName(ActivityTracker.getInstance().getCurrentActivityName()) + "/" + name,
                uptimeMs == 0L ? SystemClock.uptimeMillis() : uptimeMs);
    }

    public static void endSpan(String id, String name) {
        close(id, SystemClock.uptimeMillis());
    }

    /** Hands a request's address to the request collector, which matches it with the connection. */
    public static void recordUrl(String id, String name, URL url) {
        if (url != null) {
            HttpReqCollector.getInstance().collectHttpReqInfo(url, 0L);
        }
    }

    public static long getMaxMethodDurationUs() {
        return MAX_METHOD_DURATION_US;
    }

    static String threadName(long threadId) {
        return THREAD_NAMES.get(threadId);
    }

    /** Takes the finished spans. */
    static List<MethodInfoBean> takeSpans() {
        synchronized (FINISHED) {
            List<MethodInfoBean> spans = new ArrayList<>(FINISHED);
            FINISHED.clear();
            return spans;
        }
    }
}
