package com.pingan.pad.skyeye.data;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The processing queue holds messages and is responsible for processing
 * them in order and one at a time.
 */
public final class ProcessingQueue {

	/**
	 * Divide the message processing into its own thread.
	 */
	private static final HandlerThread thread = new HandlerThread("SkyEyeProcessingThread");
	static {
		thread.start();
	}

	/**
	 * The message handler.
	 */
	private static Handler handler = new ProcessingHandler(thread.getLooper());

	/**
	 * @return the message handler.
	 */
	public static final Handler getHandler() {
		return handler;
	}

}
