package com.ixreza.agent.android.instrumentation;

import org.json.JSONObject;

/**
 * Hook for JSONObject.toString call sites.
 */
public class JSONObjectInstrumentation {
    public static String toString(JSONObject json) {
        return json.toString();
    }
}
