/*
 * Static wrapper around logcat that stays silent until setEnabled(true) is called. Every overload
 * ends in logIfEnabled with a numeric level. The overloads that take isEnabled use that flag
 * instead of the global switch for that one message.
 */
package com.pingan.papush.base;

import android.util.Log;

public class PushLog {
    private static int logLevel = 2;//默认为Log.VERBOSE的值
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        PushLog.enabled = enabled;
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, enabled);
    }

    public static void debug(String tag, String msg, boolean isEnabled) {
        logIfEnabled(3, tag, msg, (Throwable)null, isEnabled);
    }

    public static void debug(String tag, String msg, Throwable e) {
        logIfEnabled(3, tag, msg, e, enabled);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, enabled);
    }

    public static void error(String tag, String msg, boolean isEnabled) {
        error(tag, msg, (Throwable)null, isEnabled);
    }

    public static void error(String tag, String msg, Throwable e) {
        error(tag, msg, e, enabled);
    }

    public static void error(String tag, String msg, Throwable e, boolean isEnabled) {
        logIfEnabled(6, tag, msg, e, isEnabled);
    }

    public static void info(String tag, String msg) {
        info(tag, msg, enabled);
    }

    public static void info(String tag, String msg, boolean isEnabled) {
        logIfEnabled(4, tag, msg, (Throwable)null, isEnabled);
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, enabled);
    }

    public static void warn(String tag, String msg, boolean isEnabled) {
        logIfEnabled(5, tag, msg, (Throwable)null, isEnabled);
    }

    /**
     * The numeric levels passed in equal the android.util.Log constants: 3 is DEBUG, 4 INFO, 5
     * WARN and 6 ERROR. This lets logToLogcat compare them directly.
     */
    private static void logIfEnabled(int level, String tag, String msg, Throwable t, boolean isEnabled) {
        // Messages that EmptyChecker reports as empty are dropped even when logging is on.
        if(isEnabled && !EmptyChecker.isEmpty(msg)) {
            logToLogcat(level, tag, msg, t);
        }

    }

    /**
     * A level that matches none of these branches, such as 7, prints nothing. t is null for the
     * overloads that take no Throwable.
     */
    private static void logToLogcat(int level, String tag, String msg, Throwable t) {
        if(level == Log.ERROR) {
            Log.e(tag, msg, t);
        } else if(level == Log.INFO) {
            Log.i(tag, msg, t);
        } else if(level == Log.VERBOSE) {
            Log.v(tag, msg, t);
        } else if(level == Log.WARN) {
            Log.w(tag, msg, t);
        } else if(level == Log.DEBUG) {
            Log.d(tag, msg, t);
        }

    }

}
