/*
 * Starts and stops the sources of foreground signals and exposes static entry points onto the
 * shared AppStateMonitor. startMonitoring registers a ScreenStateReceiver on the LocalBroadcaster
 * for screen off, screen on, unlock and close-system-dialogs broadcasts. On API 14 and above it
 * also registers MemoryCallbacks with the application, and stopMonitoring unregisters both. The
 * static methods forward activity visibility and stop events, listener registration and background
 * queries to the singleton, so they work whether or not monitoring was started.
 */
package com.ixreza.foreground;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixreza.agent.android.util.LocalBroadcaster;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.core.BaseModule;

public final class AppForegroundMonitor extends BaseModule {
    private BroadcastReceiver screenReceiver;
    private LocalBroadcaster receiverManager;
    private MemoryCallbacks memoryCallbacks;

    public AppForegroundMonitor(AgentContext context) {
        super(context);
    }

    public final boolean startMonitoring() {
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("AppForeBackground started...");
        }

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        // The receiver keeps this module so it can log through its logger.
        screenReceiver = new ScreenStateReceiver(this);
        receiverManager = LocalBroadcaster.getInstance(context.getApplication());

        receiverManager.registerReceiver(screenReceiver, screenFilter);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            memoryCallbacks = new MemoryCallbacks();
            context.getApplication().registerComponentCallbacks(memoryCallbacks);
        }

        return true;
    }

    /**
     * Add a listener for detecting foreground state transitions.
     */
    public static void addForegroundListener(ForegroundListener listener) {
        AppStateMonitor.getInstance().addListener(listener);
    }

    /**
     * Remove a listener for detecting foreground state transitions.
     */
    public static void removeForegroundListener(ForegroundListener listener) {
        AppStateMonitor.getInstance().removeListener(listener);
    }

    /**
     * Records that an Activity has stopped.
     */
    public static void onActivityStopped() {
        AppStateMonitor.getInstance().onActivityStopped();
    }

    public final boolean stopMonitoring() {
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("AppForeBackground stopped...");
        }
        // Both references are cleared after unregistering, so a second stop call skips this block.
        if (screenReceiver != null && receiverManager != null) {
            receiverManager.unregisterReceiver(screenReceiver);
            screenReceiver = null;
            receiverManager = null;
        }

        if (memoryCallbacks != null) {
            context.getApplication().unregisterComponentCallbacks(memoryCallbacks);
        }

        return true;
    }

    /**
     * Records that an Activity is no longer visible.
     */
    public static void onActivityNotVisible(String activity) {
        AppStateMonitor.getInstance().onActivityNotVisible(activity);
    }

    /**
     * Records that an Activity has become visible.
     */
    public static void onActivityVisible(String activityName) {
        // Becoming visible is recorded as an activity start, which also raises the monitor's
        // active count that onActivityStopped lowers.
        AppStateMonitor.getInstance().onActivityStarted(activityName);
    }

    /**
     * Check background
     *
     * @return boolean
     */
    public static boolean isInBackground() {
        // Reads the reported state, which changes only when the immediate or delayed change
        // message is handled, so it can lag the latest visibility event by up to 30 seconds.
        return !AppStateMonitor.getInstance().isInForeground();
    }

    /**
     * @return long, background duration
     */
    public static long getBackgroundDurationMs() {
        // Returns 0 until the active count drops to zero, and again once the count next rises to
        // one.
        return AppStateMonitor.getInstance().getBackgroundDurationMs();
    }
}
