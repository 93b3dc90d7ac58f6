/*
 * Sends each message to logcat at a priority chosen from its level.
 */
package com.ixreza.logging;

import android.util.Log;

/**
 * Writes to logcat under the tag "IxreZa".
 */
public class ConsoleLogger extends Logger {
    @Override
    protected void write(int level, String message, Throwable t) {
        // Levels 1 to 3 map to ERROR, WARN and INFO. Any other level, such as 4 or 5, logs as
        // DEBUG.
        int priority = level == 1 ? Log.ERROR : level == 2 ? Log.WARN : level == 3 ? Log.INFO : Log.DEBUG;
        Log.println(priority, "IxreZa", t == null ? String.valueOf(message) : message + "\n" + Log.getStackTraceString(t));
    }
}
