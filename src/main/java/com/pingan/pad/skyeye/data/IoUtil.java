/*
 * Closes resources so that no failure escapes, which lets callers close in a finally block without
 * a nested try.
 */
package com.pingan.pad.skyeye.data;

import java.io.Closeable;

public class IoUtil {

    /**
     * Closes each non-null stream, ignoring failures.
     */
    public static void closeQuietly(Closeable... closeables) {
        // Each close has its own try, so one failing close does not stop the rest.
        for (Closeable c : closeables) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
