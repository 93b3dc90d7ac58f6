package com.ixreza.agent.android.instrumentation;

import java.net.URLConnection;

/**
 * Hook for URLConnection.openConnection call sites; hands back the same connection.
 */
public class HttpInstrumentation {
    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
