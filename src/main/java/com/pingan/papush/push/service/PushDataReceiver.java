/*
 * Handles the push data broadcast: it stores the heartbeat flag carried by the intent and, when
 * the flag is true, starts the heartbeat at SocketClient.HEARTBEAT_INTERVAL.
 */
package com.pingan.papush.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.util.PushUtil;

public final class PushDataReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String tag = "PAPush.PushDataReceiver";
		PushLog.info(tag, "PushDataReceiver onReceive");
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (action == null) {
			return;
		}
		PushLog.info(tag, "action = " + action);

		// Any other action is ignored. Exceptions are logged at info level and not rethrown.
		try {
			if ("android.papush.action.intent.DATA".equals(action)) {
				// A missing extra counts as false. A false value only updates the stored flag,
				// since no stop call is made here.
				boolean isHeartbeatEnabled = intent.getBooleanExtra("isHeartbeatEnabled", false);
				PushLog.info(tag, "isHeartbeatEnabled = " + isHeartbeatEnabled);
				PushUtil.setHeartbeatEnabled(isHeartbeatEnabled);
				if (context != null) {
					if (isHeartbeatEnabled) {
						PushUtil.startHeartbeat(context, SocketClient.HEARTBEAT_INTERVAL);
					}
				}
			}
		} catch (Exception e) {
			PushLog.info(tag, e.getMessage());
		}
	}

}
