/*
 * Detects a stalled main thread with a daemon watcher thread. Each round, the watcher posts a task
 * that sets a flag, sleeps TIMEOUT_MS, and then checks whether the main thread ran that task. One
 * stall is reported once, and the main thread must answer again before a new stall can be
 * reported. For example, if the main thread is blocked for 12 s, the checks at 5 s and 10 s both
 * fail, but only one ANR is stored.
 */
package com.ixreza.crash;

import android.os.Handler;
import android.os.Looper;

import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentContext;
import com.ixreza.core.BaseModule;

/**
 * Watches the main thread: when a task posted to it has not run after TIMEOUT_MS, the main
 * thread's stack is stored as an ANR (once per stall).
 */
public final class AnrMonitor extends BaseModule implements Runnable {
    private static final long TIMEOUT_MS = 5000L;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, because the main thread writes it and the watcher thread reads it.
     */
    private volatile boolean answered;
    private Thread watcher;

    public AnrMonitor(AgentContext context) {
        super(context);
    }

    @Override
    public synchronized boolean start() {
        // Calling start twice keeps one watcher. stop clears the field, so a later start creates a
        // new thread.
        if (watcher == null) {
            watcher = new Thread(this, "KY_AnrMonitor");
            watcher.setDaemon(true);
            watcher.start();
        }
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (watcher != null) {
            watcher.interrupt();
            watcher = null;
        }
        return true;
    }

    @Override
    public void run() {
        boolean reported = false;
        while (!Thread.currentThread().isInterrupted()) {
            answered = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    answered = true;
                }
            });
            try {
                Thread.sleep(TIMEOUT_MS);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the watcher. The loop condition catches an
                // interrupt that arrives at any other point.
                return;
            }
            if (answered) {
                // An answer re-arms reporting, so the next stall after a recovery is stored again.
                reported = false;
            } else if (!reported) {
                reported = true;
                Thread main = Looper.getMainLooper().getThread();
                CrashLogBean bean = CrashCollector.newCrashLog(main);
                bean.mErrorName = "ANR";
                bean.mAnrLog = StringUtils.stackTraceToString(main.getStackTrace());
                bean.mErrorDump = bean.mAnrLog;
                CrashCollector.save(bean);
            }
        }
    }
}
