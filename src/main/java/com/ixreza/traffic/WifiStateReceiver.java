/*
 * Turns Wi-Fi state broadcasts into segment boundaries on the shared TrafficMonitor. Enabled
 * begins recording and disabled ends it; the enabling, disabling and unknown states change
 * nothing. An intent without the state extra counts as disabled.
 */
package com.ixreza.traffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

final class WifiStateReceiver extends BroadcastReceiver {

	WifiStateReceiver(TrafficModule v) {
	}

	@Override
	public final void onReceive(Context c, Intent in) {
		try {
			if (c == null || in == null) {
				return;
			}

			final String action = in.getAction();
			if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				return;
			}

			final int wifiState = in.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
			if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
				TrafficMonitorHolder.instance.endRecording();
			} else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				TrafficMonitorHolder.instance.beginRecording();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
