package com.ixreza.agent.android.instrumentation;

import com.ixreza.trace.TraceSettings;

import org.json.JSONObject;

/**
 * Hook for JSONObject.toString call sites: the call is timed as a method span, like the SQLite
 * hooks, and its result returned unchanged.
 */
public class JSONObjectInstrumentation {
    public static String toString(JSONObject json) {
        String tn = TraceSettings.newTraceId();
        TraceSettings.startSpan(tn, "JSONObject/toString", 4, 0L);
        String text = json.toString();
        TraceSettings.endSpan(tn, "JSONObject/toString");
        return text;
    }
}
