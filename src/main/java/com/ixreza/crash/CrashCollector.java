package com.ixreza.crash;

import android.content.SharedPreferences;

import com.ixreza.activity.ActivityCollector;
import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.device.DeviceState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The Java crash catcher. An uncaught exception is stored as a CrashLogBean in the preferences
 * "IxreZaCrashStore" and sent with a crash upload (type 5) before the previous handler runs; a
 * crash inside the agent's own code also turns on crash-only mode ("CrashSafeGuard") for the next
 * run. Stored crashes go out as "crash"/"anr" events until an upload response clears the ones
 * handed out.
 */
public class CrashCollector implements Thread.UncaughtExceptionHandler {
    private static final CrashCollector INSTANCE = new CrashCollector();
    private Thread.UncaughtExceptionHandler previous;
    private volatile CrashLogBean crashLog;
    private final Set<String> handedOut = new HashSet<>();

    CrashCollector() {
    }

    public static CrashCollector getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return DataSender.getContext().getSharedPreferences("IxreZaCrashStore", 0);
    }

    public synchronized void install() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            if (AgentConfig.getInstance().isCrashEnabled()) {
                CrashLogBean bean = newCrashLog(thread);
                Throwable cause = throwable;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                bean.mErrorName = cause.getClass().getSimpleName();
                bean.mCausedBy = "Caused by: " + cause.getClass().getName() + ":" + cause.getMessage();
                bean.mErrorDump = bean.mCausedBy + "\r\n" + StringUtils.stackTraceToString(cause.getStackTrace());
                save(bean);
                crashLog = bean;
                if (bean.mErrorDump.contains("com.ixreza.")) {
                    ActivityTracker.putBooleanPref(DataSender.getContext(), "CrashSafeGuard", "safeGuard", true);
                }
                AgentContext agent = AgentContext.getInstance();
                if (agent != null && !agent.isDisabled()) {
                    agent.getUploader().addCrashUploadData();
                    agent.getUploader().upload(5);
                }
            }
        } catch (Throwable ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    /** A crash record with the fields every crash and ANR carries. */
    static CrashLogBean newCrashLog(Thread thread) {
        CrashLogBean bean = new CrashLogBean();
        bean.mCrashTime = System.currentTimeMillis() * 1000L;
        bean.mCrashId = UUID.randomUUID().toString();
        bean.mCrashTrail = ActivityCollector.buildActivityString(AgentConfig.nowMillis());
        bean.mAppVersion = AgentContext.getAppVersion();
        bean.mLastAppVersion = bean.mAppVersion;
        bean.mSdkVersion = Agent.getAgentVersion();
        bean.mSessionId = DeviceState.sessionUuid;
        bean.mThreadId = thread.getId();
        bean.mThreadName = thread.getName();
        return bean;
    }

    static void save(CrashLogBean bean) {
        prefs().edit().putString(bean.mCrashId, StringUtils.toJson(bean)).commit();
    }

    /** The stored crashes; they are removed by clear once an upload has been answered. */
    synchronized List<CrashLogBean> loadCrashLogs() {
        List<CrashLogBean> crashes = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            CrashLogBean bean = entry.getValue() instanceof String
                    ? StringUtils.fromJson((String) entry.getValue(), CrashLogBean.class) : null;
            if (bean != null) {
                crashes.add(bean);
                handedOut.add(entry.getKey());
            }
        }
        return crashes;
    }

    /** The crash caught in this run, until refreshCrashLog. */
    public CrashLogBean getCrashLog() {
        return crashLog;
    }

    public void refreshCrashLog() {
        crashLog = null;
    }

    public synchronized void clear() {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : handedOut) {
            editor.remove(key);
        }
        editor.apply();
        handedOut.clear();
    }

    public synchronized void removeCrashes() {
        prefs().edit().clear().apply();
        handedOut.clear();
    }
}
