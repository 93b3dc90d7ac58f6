package com.pingan.pad.skyeye.data;

import android.util.Log;

import java.util.LinkedList;

/**
 * The logger is a bounded logging utility for exceptions.
 */
public class Logger {

	/**
	 * The recent hashes list tracks the hash codes of the logs we've seen previously and used to prevent
	 * logging the same exception more than once.
	 */
	private static final BoundedList<Integer> recentHashes = new BoundedList<Integer>(1000);

	/**
	 * Log an info.
	 * 
	 * @param log
	 *            the log.
	 */
	public static void logInfo(String log) {
		logError(log, null);
	}

	/**
	 * Log an error.
	 * 
	 * @param log
	 *            the log.
	 * @param t
	 *            the error.
	 */
	public static void logError(String log, Throwable t) {
		reportOnce(log, t);
	}

	/**
	 * Log a throwable with the default message.
	 * 
	 * @param t
	 *            the throwable.
	 */
	public static void logThrowable(Throwable t) {
		logError("error", t);
	}

	/**
	 * Accepts log lines but does not record them.
	 * 
	 * @param args
	 *            the logs to combine.
	 */
	public static void logAll(String... args) {
	}

	/**
	 * Report the message if it hasn't been previously reported.
	 * 
	 * @param log
	 *            the log message.
	 * @param t
	 *            the throwable.
	 */
	private static void reportOnce(String log, Throwable t) {

		// build the log text.
		String data = "PAD-Version:Android+SkyEye+V1.6.0.1,Log:" + log + ",Exception:" + CrashReporter.getInstance().formatThrowable(t);

		// make sure we haven't logged this message in the recent past.
		if (recentHashes.contains(data.hashCode())) {
			return;
		}

		// keep track of the recent messages and prevent sending the same one.
		recentHashes.add(data.hashCode());

		// do the work.
		SkyEyeTracker2.onError(SdkConfig.appContext, data);

	}

	public static void logDebug(String log) {
		debugLog(log);
	}

	/**
	 * Log a debug log message.
	 * 
	 * @param args
	 *            the logs to combine.
	 */
	public static void debugLog(String... args) {

		// only when logging is enabled.
		if (SkyEyeAnalytics.enableLog) {

			// combine the lines.
			StringBuilder builder = new StringBuilder();
			for (String arg : args) {
				builder.append("	");
				builder.append(arg);
			}

			// write to the logs.
			Log.i("SkyEyeLog", builder.toString().trim());

		}

	}

}
