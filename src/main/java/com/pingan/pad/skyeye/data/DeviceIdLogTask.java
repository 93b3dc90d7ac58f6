/*
 * Logs, at debug level, the id that DeviceUtil2.getCookieId returns for the stored context.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;

public final class DeviceIdLogTask implements Runnable {
	public final Context context;

	public DeviceIdLogTask(Context context) {
		this.context = context;
	}

	@Override
    public void run() {
		Logger.logDebug("DeviceId: " + DeviceUtil2.getCookieId(context));
	}
}
