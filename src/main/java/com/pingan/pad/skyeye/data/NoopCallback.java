/*
 * Network state listener whose callback ignores every state change; ReportBuilder installs it.
 */
package com.pingan.pad.skyeye.data;

public final class NoopCallback implements TelephonyInfo.NetworkStateListener {

    @Override
    public void onStateChange(boolean state) {
    }
}
