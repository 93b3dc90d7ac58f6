package com.ixreza.uploader;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Self-crash reporting: in crash-only mode the crashes saved in this run are collected and sent,
 * after a delay on the agent's main-thread handler, as one report to the config address
 * (comm.upload.CrashUploader, which sends on its own thread).
 */
public final class CrashUploader {
    private static final List<CrashLogBean> CRASHES = new ArrayList<>();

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
        DataSender.getHandler();
    }

    public static synchronized void scheduleUpload(long delayMs) {
        DataSender.getHandler().postDelayed(new Runnable() {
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
