/*
 * Holds the NetResultQueue instance that NetResultQueue.getInstance returns, created when this
 * class is initialized.
 */
package com.ixreza.netqueue;

final class NetResultQueueHolder {
    public static final NetResultQueue INSTANCE = new NetResultQueue();
}
