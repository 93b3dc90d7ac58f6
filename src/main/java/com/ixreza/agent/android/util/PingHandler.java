package com.ixreza.agent.android.util;

import android.os.Looper;
import android.os.Message;

/**
 * Runs NativeTcpPing's pings on its thread: 1 pings and schedules the next round, 2 pings once.
 */
final class PingHandler extends LooperHandler {
    private final NativeTcpPing ping;

    PingHandler(NativeTcpPing ping, Looper looper) {
        super(looper);
        this.ping = ping;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1 || msg.what == 2) {
            NativeTcpPing.performTcpPing(ping, msg.getData());
            if (msg.what == 1) {
                ping.scheduleTcpPing();
            }
        }
    }
}
