package com.pingan.pad.skyeye.data;

/**
 * The crash reporter is responsible for catching errors and exceptions and
 * making them available to the CrashListener.
 * 
 */
public class CrashReporter {

	/**
	 * The interface to receive exceptions as they are intercepted.
	 * 
	 */
	public interface CrashListener {
		/**
		 * Report that an exception or throwable has occurred.
		 * 
		 * @param t
		 *            the throwable.
		 */
		public void report(Throwable t);

	}

	/**
	 * The singleton holder ensures the thread safe singleton property in
	 * lieu of an enum.
	 * 
	 */
	public static class CrashReporterHolder {
		public static final CrashReporter instance = new CrashReporter(null);

	}

	/**
	 * @return the crash reporter instance.
	 */
	public static CrashReporter getInstance() {
		return CrashReporterHolder.instance;
	}

	/**
	 * Installs the default exception handler on construction.
	 */
	private CrashReporter() {

		// install the default exception handler.
		installHandler();

	}

	/**
	 * @param token
	 *            the opaque token; ignored.
	 */
	public CrashReporter(ReporterToken token) {
		this();
	}

	/**
	 * The crash listener singleton.
	 */
	private static CrashListener listener;

	/**
	 * @return the crash listener or null if none has been set.
	 */
	public static CrashListener getListener() {
		return listener;
	}

	/**
	 * Set the crash listener.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void setListener(CrashListener listener) {
		CrashReporter.listener = listener;
	}

	/**
	 * Install the default exception handler.
	 */
	private static final void installHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());
	}

	/**
	 * Handles uncaught exceptions, ensuring that they make it to the listener.
	 */
	public static class UncaughtHandler implements
			Thread.UncaughtExceptionHandler {

		/**
		 * The previous default handler which we'll call after we're
		 * finished with this handler.
		 */
		private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {

			// debug mode an exception will be reported.
			if (SdkConfig.debugMode && getListener() != null) {
				getListener().report(throwable);
			}

			// if there is a default handler, defer control to it.
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, throwable);
			}

		}

	}

	/**
	 * Given a throwable, create a string representation of it.
	 * 
	 * @param t
	 *            the throwable.
	 * @return a formatted string to represent the stack trace.
	 */
	public final String formatThrowable(Throwable t) {

		// check the parameter.
		if (t == null) {
			return "can not catch error message!";
		}

		StringBuilder builder = new StringBuilder();
		builder.append(t.toString());
		builder.append("\r\n");

		StackTraceElement[] elements = t.getStackTrace();
		if (elements == null) {
			return "can not catch error message!";
		}
		int count = elements.length <= 50 ? elements.length : 50;
		for (int i = 0; i < count; i++) {
			builder.append("	");
			builder.append(elements[i]);
			builder.append("\r\n");
		}

		Throwable ex = t.getCause();
		if (ex != null) {
			appendCause(builder, elements, ex, 1);
		}
		return builder.toString();
	}

	/**
	 * Recursively append each stack trace to the stack trace.
	 * 
	 * @param builder
	 *            the builder to append to.
	 * @param parentElements
	 *            the previous stack trace for comparison.
	 * @param throwable
	 *            the throwable to append.
	 * @param level
	 *            the current level. Max; 5.
	 */
	private final void appendCause(StringBuilder builder, StackTraceElement[] parentElements, Throwable throwable, int level) {

		if (builder == null || parentElements == null || throwable == null)
			return;

		StackTraceElement[] elements = throwable.getStackTrace();
		if (elements == null)
			return;

		int m = elements.length - 1;
		int n = parentElements.length - 1;

		for (; m >= 0 && n >= 0; m--, n--) {

			if (!elements[m].equals(parentElements[n])) {
				break;
			}

		}

		int p = m <= 50 ? m : 50;
		builder.append("Caused by : ");
		builder.append(throwable);
		builder.append("\r\n");

		for (int i = 0; i <= p; i++) {
			builder.append("	");
			builder.append(elements[i]);
			builder.append("\r\n");
		}

		// a guard to prevent potential giant stack traces or loops.
		if (level >= 5)
			return;

		if (throwable.getCause() != null) {
			appendCause(builder, elements, throwable.getCause(), level + 1);
		}

	}

}
