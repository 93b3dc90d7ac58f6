package com.ixreza.agent.android.util;

import android.os.Looper;
import android.os.Process;

import com.ixreza.agent.android.harvest.Statistics;

/**
 * Thread that runs a Looper and publishes it to other threads through getLooper().
 */
public class LooperThread extends Thread {

	private Looper looper;

	private int priority = Process.THREAD_PRIORITY_DEFAULT;

	public LooperThread(String threadName) {
		super(threadName);
	}

	public LooperThread(String threadName, int priority) {
		super(threadName);
		this.priority = priority;
	}

	@Override
	public void run() {
		android.os.Process.myTid();

		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		// Publishing under the monitor with notifyAll wakes threads blocked in getLooper().
		synchronized (this) {
			looper = Looper.myLooper();
			notifyAll();
		}
		// The priority is applied on the Android nice scale after the looper is published.
		android.os.Process.setThreadPriority(priority);
		try {
			Looper.loop();
		} catch (Throwable tr) {
			// A throwable from the loop ends the thread quietly instead of crashing the process.
			if (AgentFlags.reportLooperErrors) Statistics.setUserException("KYData", "liming", "looper data upload");
		}

	}

	/**
	 * This method returns the Looper associated with this thread. If this thread if not running or the looper has not
	 * been initialized, this method returns null.
	 */
	public final Looper getLooper() {
		if (!isAlive()) {
			return null;
		}
		// If the thread has been started, wait until the looper has been
		// created.
		synchronized (this) {
			// Rechecks isAlive so waiters are not stuck if the thread dies before publishing, in
			// which case null is returned.
			while (isAlive() && looper == null) {
				try {
					wait();
				} catch (Throwable e) {
				}
			}
		}
		return looper;
	}

	/**
	 * Quits the looper for this thread.
	 *
	 * @return True if the quit was successful, false if the looper has not been initialized.
	 */
	public final boolean quitLooper() {
		// Blocks until the looper exists if the thread is running.
		Looper looper = getLooper();
		if (looper != null) {
			looper.quit();
			return true;
		}
		return false;
	}
}
