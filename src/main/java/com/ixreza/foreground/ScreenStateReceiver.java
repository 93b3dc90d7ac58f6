/*
 * Turns screen broadcasts into foreground events. Screen off hides the app at once and unlock
 * shows it, both only when foreground tracking is enabled in AgentConfig; screen on and
 * close-system-dialogs are only logged.
 */
package com.ixreza.foreground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixreza.core.AgentConfig;

final class ScreenStateReceiver extends BroadcastReceiver {
    private AppForegroundMonitor monitor;

    ScreenStateReceiver(AppForegroundMonitor monitor) {
        super();
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Actions other than the four registered fall through with nothing done.
        String action = intent.getAction();

        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            monitor.logger.info("screen on");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            monitor.logger.info("screen off");
            // Returning early leaves the monitor's state untouched, so with tracking disabled
            // screen off and unlock have no effect on foreground reporting.
            if (!AgentConfig.getInstance().isForegroundEnabled()) {
                return;
            }
            AppStateMonitor.getInstance().onActivityNotVisible("ACTION_SCREEN_OFF");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            monitor.logger.info("screen unlock");
            if (!AgentConfig.getInstance().isForegroundEnabled()) {
                return;
            }
            // Unlock counts as an activity start, so foreground is reported at once; the active
            // count does not rise.
            AppStateMonitor.getInstance().onActivityStarted("ACTION_USER_PRESENT");
        } else if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            monitor.logger.info(" receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
        }
    }
}
