/*
 * Holds the single TrafficMonitor shared by TrafficModule and WifiStateReceiver.
 */
package com.ixreza.traffic;

final class TrafficMonitorHolder {
	final static TrafficMonitor instance = new TrafficMonitor();
}
