/*
 * Holds the ErrorResultQueue instance returned by getInstance, created when this class is
 * initialized.
 */
package com.ixreza.errqueue;

public final class ErrorResultQueueHolder {
    static final ErrorResultQueue INSTANCE = new ErrorResultQueue();
}
