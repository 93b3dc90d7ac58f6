/*
 * Fetches SkyEyeAnalytics.getDeviceId for the stored context's application context and passes it
 * to listener.onSupport; with a null listener the id is fetched but discarded.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;

public final class IdentifierCallbackTask implements Runnable {
    public final Context context;
    public final SkyEyeTracker.IdentifierListener listener;

    public IdentifierCallbackTask(Context context, SkyEyeTracker.IdentifierListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        String id = SkyEyeAnalytics.getDeviceId(context.getApplicationContext());

        if (listener != null) {
            listener.onSupport(id);
        }
    }
}
