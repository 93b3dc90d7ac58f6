package com.ixreza.agent.android.util;

/**
 * Build-time switches of the agent.
 */
public final class AgentFlags {
    /** The agent runs with its own stream monitor and its background start check. */
    public static boolean enabled = true;
    public static boolean errorQueueEnabled = true;
    public static boolean mediaDisabled = false;
    public static boolean mediaMonitorsDisabled = false;
    public static boolean privacyMode = false;
    public static boolean publishMonitorEnabled = true;
    public static boolean reportLooperErrors = false;
    public static boolean restrictedMode = false;

    private AgentFlags() {
    }
}
