/*
 * Sends every task, immediate or delayed, through one scheduled executor. execute is a zero-delay
 * schedule, so it queues behind earlier tasks that are already due.
 */
package com.pingan.papush.push.api;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's one background thread: tasks run in the order they were handed in.
 */
public class TaskRunner {

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "papush-task");
            // A daemon thread does not keep the JVM alive, so tasks still pending when the process
            // exits may never run.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(Runnable task) {
        executeDelayed(task, 0);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        executeDelayed(task, delayMillis);
    }

    public static void executeDelayed(Runnable task, long delayMillis) {
        executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
