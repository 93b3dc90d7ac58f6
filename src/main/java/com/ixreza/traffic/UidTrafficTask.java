/*
 * Wraps the proc read for one uid as a ResultProvider, so readUidBytes can run it on a
 * LatchedTaskThread.
 */
package com.ixreza.traffic;

import com.ixreza.agent.android.util.ResultProvider;

final class UidTrafficTask implements ResultProvider {
	private int uid;

	UidTrafficTask(int uid) {
		this.uid = uid;
	}

	@Override
	public final Object produce() {
		return TrafficMonitor.readUidBytesFromProc(uid);
	}

}
