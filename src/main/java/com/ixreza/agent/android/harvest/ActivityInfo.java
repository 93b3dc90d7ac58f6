/*
 * Static hooks that each pass their arguments unchanged to one ActivityCollector static method and
 * return nothing, so any recording state lives in ActivityCollector rather than here.
 */
package com.ixreza.agent.android.harvest;

import com.ixreza.activity.ActivityCollector;

public class ActivityInfo {
	public static void endResumeTrace(String paramString) {
		ActivityCollector.recordCreate(paramString);
	}

	public static void endStartTrace(String paramString) {
		ActivityCollector.recordLoad(paramString);
	}

	public static void endTraceActivity(String paramString) {
		ActivityCollector.beginActivity(paramString);
	}

	public static void endTraceFragment(String paramString) {
		ActivityCollector.recordStep(paramString);
	}

	/**
	 * This method calls recordExit; endCreateFragment below is the one that calls
	 * ActivityCollector.finishActivity, so check the target and not the name when changing a hook.
	 */
	public static void finishActivity(String paramString) {
			ActivityCollector.recordExit(paramString);
	}

	/**
	 * Takes no name and starts ActivityCollector's upload; stopActivity is its counterpart and
	 * calls stopUpload.
	 */
	public static void onReStartTrace() {
		ActivityCollector.startUpload();
	}

	public static void onResumeTrace(String paramString) {
		ActivityCollector.recordView(paramString);
	}

	public static void onStartTrace(String paramString) {
		ActivityCollector.recordEvent(paramString);
	}

	public static void pauseActivity(String paramString) {
		ActivityCollector
				.recordDestroy(paramString);
	}

	/**
	 * Both strings reach recordPair in the same order they arrive.
	 */
	public static void resumeActivity(String paramString1, String paramString2) {
			ActivityCollector.recordPair(paramString1, paramString2);
	}

	public static void startCreateFragment(String paramString) {
			ActivityCollector.recordActivity(paramString);
	}

	public static void startTraceActivity(String paramString) {
		ActivityCollector.pushActivity(paramString);
	}

	public static void startTraceFragment(String paramString) {
		ActivityCollector.markActivity(paramString);
	}

	public static void stopActivity() {
		ActivityCollector.stopUpload();
	}

	public static void endCreateFragment(String fragname) {
		ActivityCollector.finishActivity(fragname);
	}
	

}
