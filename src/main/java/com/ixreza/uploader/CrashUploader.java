package com.ixreza.uploader;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.logging.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Self-crash reporting: in crash-only mode the crashes saved in this run are collected and sent,
 * after a delay, as one report to the config address (comm.upload.CrashUploader).
 */
public final class CrashUploader {
    private static final List<CrashLogBean> CRASHES = new ArrayList<>();
    private static Timer timer;

    private CrashUploader() {
    }

    public static boolean isEnabled() {
        return DataSender.getContext() != null
                && ActivityTracker.getBooleanPref(DataSender.getContext(), "CrashSafeGuard", "safeGuard");
    }

    public static synchronized void addCrash(CrashLogBean crash) {
        CRASHES.add(crash);
    }

    public static synchronized void start() {
        if (timer == null) {
            timer = new Timer("KY_CrashUploader", true);
        }
    }

    public static synchronized void scheduleUpload(long delayMs) {
        start();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                List<CrashLogBean> crashes;
                synchronized (CrashUploader.class) {
                    crashes = new ArrayList<>(CRASHES);
                    CRASHES.clear();
                }
                if (!crashes.isEmpty()) {
                    new com.ixreza.agent.android.comm.upload.CrashUploader(DataSender.getContext(),
                            LogManager.getLogger()).uploadCrashes(crashes);
                }
            }
        }, delayMs);
    }
}
