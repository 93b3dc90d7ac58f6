package com.ixreza.agent.android.instrumentation;

import com.ixreza.trace.TraceSettings;

import java.net.URLConnection;

/**
 * Hook for URLConnection.openConnection call sites: records the address with TraceSettings and
 * hands back the same connection.
 */
public class HttpInstrumentation {
    public static URLConnection openConnection(URLConnection connection) {
        if (connection != null) {
            TraceSettings.recordUrl(null, "URLConnection/openConnection", connection.getURL());
        }
        return connection;
    }
}
