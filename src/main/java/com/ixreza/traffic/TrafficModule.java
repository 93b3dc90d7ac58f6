/*
 * Hooks the traffic monitor into the agent's module lifecycle. start takes the monitor's baseline
 * readings and registers a receiver for Wi-Fi state changes, and stop unregisters it.
 * getTrafficUsage refreshes the monitor and packs its two totals into a bean. The monitor is the
 * shared instance from TrafficMonitorHolder, so this module and the receiver act on the same
 * counters. start must run before getTrafficUsage, which needs the registrar that start sets.
 */
package com.ixreza.traffic;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.ixreza.agent.android.comm.data.TrafficUsageBean;
import com.ixreza.agent.android.util.LocalBroadcaster;
import com.ixreza.core.AgentContext;
import com.ixreza.core.BaseModule;
import com.ixreza.device.NetworkState;

public final class TrafficModule extends BaseModule {
	private TrafficMonitor monitor;
	private WifiStateReceiver receiver;
	private LocalBroadcaster registrar;

	public TrafficModule(AgentContext ctx) {
		super(ctx);

		monitor = TrafficMonitorHolder.instance;
	}

	@Override
	public final boolean start() {
		logger.info("Traffic started...");
		monitor.start();

		final IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);

		registrar = LocalBroadcaster.getInstance(context.getContext());
		receiver = new WifiStateReceiver(this);
		registrar.registerReceiver(receiver, intentFilter);

		return true;
	}

	@Override
	public final boolean stop() {
		logger.info("Traffic stopped...");
		if (receiver != null && registrar != null) {
			registrar.unregisterReceiver(receiver);
		}

		return true;
	}

	public final TrafficUsageBean getTrafficUsage() {
		final TrafficUsageBean usage = new TrafficUsageBean();
		monitor.update();

		usage.mTotalUsage = monitor.backgroundUsage + monitor.foregroundUsage;
		usage.mNetStateIndex = NetworkState.networkSessionId;

		// A negative sum is reported as zero.
		if (usage.mTotalUsage < 0) {
			usage.mTotalUsage = 0;
		}

		// Sends the action the receiver listens for. WifiStateReceiver reads an intent without the
		// state extra as disabled, so this ends any open recording segment.
		registrar.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));

		return usage;
	}

}
