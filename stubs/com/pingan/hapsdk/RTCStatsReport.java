// Stand-in for the RTC SDK's stats report type (com.pingan.hapsdk, not available); the agent's
// hook only takes it as a parameter.
package com.pingan.hapsdk;

public class RTCStatsReport {
}
