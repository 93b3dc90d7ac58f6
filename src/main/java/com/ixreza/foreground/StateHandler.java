/*
 * Runs foreground notifications on the looper it is given. The state is read when the message is
 * handled, not when it is queued, so a delayed message reports whatever currentState holds 30
 * seconds later.
 */
package com.ixreza.foreground;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class StateHandler extends Handler {
    public static final int APP_STATUS_CHANGED_FLAG = 1;
    private AppStateMonitor monitor;

    StateHandler(AppStateMonitor monitor, Looper looper) {
        super(looper);
        this.monitor = monitor;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == APP_STATUS_CHANGED_FLAG) {
            AppStateMonitor.logger.debug(AppStateMonitor.TAG + " App just changed foreground state to: " + monitor.currentState);
            AppStateMonitor.notifyStateChange(monitor, monitor.currentState);
        } else {
            super.handleMessage(msg);
        }
    }
}
