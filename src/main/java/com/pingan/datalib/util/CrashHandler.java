/*
 * Implements Thread.UncaughtExceptionHandler with a no-argument constructor and a handler body
 * that takes no action.
 */
package com.pingan.datalib.util;

import androidx.annotation.NonNull;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public CrashHandler(){}

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {

    }
}
