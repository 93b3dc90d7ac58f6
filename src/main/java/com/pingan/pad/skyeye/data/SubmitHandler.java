/*
 * Runs on the check thread's looper. For every message, whatever its code, it makes the singleton
 * submitter fetch its remote config.
 */
package com.pingan.pad.skyeye.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SubmitHandler extends Handler {
    public final AnalyticsSubmitter manager;

    public SubmitHandler(AnalyticsSubmitter manager, Looper checkLooper) {
        super(checkLooper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        AnalyticsSubmitter.triggerConfig(AnalyticsSubmitter.getInstance());
    }
}
