/*
 * Wraps android.util.Log under the fixed tag TraceLog, printing only after openLog(true), since
 * logging starts off.
 */
package com.pingan.datalib.util;

import android.util.Log;

public class LogUtil {
    public static final String LOG_TAG = "TraceLog";
    private static boolean isLogOn = false;

    public static void openLog(boolean isOpen) {
        isLogOn = isOpen;
    }

    public static void i(String msg) {
        if (isLogOn) Log.i(LOG_TAG, msg);
    }

    public static void e(String msg) {
        if (isLogOn) Log.e(LOG_TAG, msg);
    }

    public static void d(String msg) {
        if (isLogOn) Log.d(LOG_TAG, msg);
    }

    public static void v(String msg) {
        if (isLogOn) Log.v(LOG_TAG, msg);
    }

    public static void w(String msg) {
        if (isLogOn) Log.w(LOG_TAG, msg);
    }

    public static void printStackTrace(Exception e) {
        // Ignores isLogOn, so stack traces print whether or not logging is open; a null exception
        // is skipped.
        if(e != null)e.printStackTrace();
    }
}
