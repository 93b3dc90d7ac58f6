/*
 * Runs a ResultProvider on its own named thread and lets the caller wait a bounded time for it.
 * startAndWait starts the thread and waits on a one-count latch for up to timeoutMillis, which
 * stays 500 when the given value is zero or negative. run stores produce()'s value in result and
 * then counts down. getResult returns that value, or null if the task had not finished when the
 * wait ended.
 */
package com.ixreza.agent.android.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class LatchedTaskThread extends NamedThread {
    private CountDownLatch latch = null;

    private ResultProvider task = null;

    private int timeoutMillis = 500;
    Object result = null;

    private LatchedTaskThread(int timeoutMillis, String name,
                              ResultProvider provider, CountDownLatch latch) {
        super(name);
        this.latch = latch;
        this.task = provider;
        if (timeoutMillis > 0) {
            this.timeoutMillis = timeoutMillis;
        }
    }

    public LatchedTaskThread(int timeoutMillis, ResultProvider provider) {
        this(timeoutMillis, provider, (byte) 0);
    }

    private LatchedTaskThread(int timeoutMillis,
                              ResultProvider provider, byte b) {
        // The name "CDL" reaches NamedThread, which adds the "KY_" prefix.
        this(timeoutMillis, "CDL", provider, new CountDownLatch(1));
    }

    /**
     * 启动线程执行任务并等待结果
     *
     */
    public final void startAndWait() {
        try {
            start();
            if (latch != null && latch.getCount() > 0) {
                latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public final void run() {
        if (task != null) {
            result = task.produce();
        }
        if (latch != null) {
            latch.countDown();
        }
    }

    public final Object getResult() {
        return result;
    }
}
