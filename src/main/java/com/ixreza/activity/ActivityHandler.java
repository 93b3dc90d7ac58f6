/*
 * Handles activity messages on the tracker's looper. Each message carries an activity name and a
 * ms time in its Bundle; code 8 goes to the tracker's start handler, code 9 to its stop handler,
 * and code 10 triggers an upload.
 */
package com.ixreza.activity;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ixreza.agent.android.util.LooperHandler;

final class ActivityHandler extends LooperHandler {
    private ActivityTracker monitor;

    ActivityHandler(ActivityTracker activityTracker, Looper looper) {
        super(looper);
        this.monitor = activityTracker;
    }

    @Override
    public final void handleMessage(Message message) {
        // Messages are ignored until the tracker has an agent.
        if (this.monitor.agentImpl == null) {
            return;
        }

        Bundle data = message.getData();
        String activityName = data.getString("acName");
        long timeMs = data.getLong("acTimeMs");

        switch (message.what) {
            case 8:
                ActivityTracker.handleActivityStart(this.monitor, activityName, timeMs);
                break;
            case 9:
                ActivityTracker.handleActivityStop(this.monitor, activityName, timeMs);
                break;
            case 10:
                // Waits 500 ms on this looper thread before uploading, which also delays every
                // later message queued here.
                SystemClock.sleep(500L);
                this.monitor.agentImpl.getUploader().upload(1);
                break;
        }
        super.handleMessage(message);
    }
}
