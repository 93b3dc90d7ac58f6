/*
 * Runs on its Timer thread and only posts a code 2 message carrying the stream id, so the sample
 * is built on the handler's looper thread; nothing is posted once stop clears the handler.
 */
package com.ixreza.livestream;

import android.os.Message;

import java.util.TimerTask;

final class StreamPollTask extends TimerTask {
    private JsonStreamMonitor owner;
    private String streamId;
    StreamPollTask(JsonStreamMonitor _master, String name) {
        owner = _master;
        streamId = name;
    }

    @Override
    public final void run() {
        if (owner.handler != null) {
            Message msg = owner.handler.obtainMessage(2, streamId);
            owner.handler.sendMessage(msg);
        }
    }
}
