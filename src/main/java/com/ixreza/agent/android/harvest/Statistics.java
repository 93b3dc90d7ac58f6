package com.ixreza.agent.android.harvest;

import com.ixreza.crash.DefinedCrashReporter;

/**
 * Public entry for user-defined exceptions; they go out as "customexception" events.
 */
public final class Statistics {
    private Statistics() {
    }

    public static void setUserException(String name, String cause, String dump) {
        DefinedCrashReporter.recordDefinedCrash(name, cause, dump);
    }
}
