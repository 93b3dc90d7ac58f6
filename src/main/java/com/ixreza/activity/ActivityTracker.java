/*
 * Tracks the app's activity lifecycle for a monitoring agent and also holds a set of unrelated
 * static helpers. Lifecycle callbacks record SystemClock uptime marks, filter activities through
 * AgentContext.shouldTrack, forward events to TraceSettings and, for display and interaction, post
 * messages to an ActivityHandler running on its own looper thread. handleActivityStart and
 * handleActivityStop keep three shared structures in step: a stack of open activity names, an
 * action chain of "time@name@actions" strings guarded by chainLock, and a list of
 * ActivityResultBean snapshots. startHandler must run before messages can be delivered, because
 * sendActivityMessage drops them while the handler or its thread is missing. The static helpers
 * reshape upload JSON into key and value rows, resolve an IP with retries, gzip bytes, wrap
 * SharedPreferences, recognise device vendors and map numeric error codes.
 */
package com.ixreza.activity;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ixreza.useraction.UserActionTracker;
import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.comm.data.LiveLagTimeBean;
import com.ixreza.agent.android.comm.data.LiveStreamRealTimeDataBean;
import com.ixreza.agent.android.comm.data.MemoryCpuInfoBean;
import com.ixreza.agent.android.comm.data.MethodInfoBean;
import com.ixreza.agent.android.comm.data.ThirdContentBean;
import com.ixreza.agent.android.comm.data.ThreadInfoBean;
import com.ixreza.agent.android.comm.data.VideoCallRealTimeDataBean;
import com.ixreza.agent.android.comm.data.WebviewResourceBean;
import com.ixreza.agent.android.util.AgentFlags;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.agent.android.util.NamedLooperThread;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.blacklist.BlacklistMatcher;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.filter.FilterTarget;
import com.ixreza.foreground.AppForegroundMonitor;
import com.ixreza.json.JSONArray;
import com.ixreza.json.JSONException;
import com.ixreza.json.JSONObject;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;
import com.ixreza.ssl.DataBlock;
import com.ixreza.ssl.TransportHandler;
import com.ixreza.trace.TraceSettings;
import com.ixreza.whitelist.WhitelistMatcher;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ActivityTracker {
	/**
	 * Stays null until startHandler runs; sendActivityMessage and triggerCrashCheck both test it,
	 * so messages sent before then are dropped.
	 */
	private Handler handler = null;
	/**
	 * Converted start time of the newest activity, set by handleActivityStart through
	 * normalizeDuration; it is both the time of each new chain entry and the end point of the
	 * previous entry's duration.
	 */
	long activityStartTimeMs = 0L;
	long activityEndTimeMs = 0L;

	/**
	 * Raw SystemClock.uptimeMillis marks where zero means unset. handleActivityStop sets all four
	 * back to zero, and onActivityLaunchEnd measures load time from whichever is set.
	 */
	long resumeTimeMs;
	long pauseTimeMs;
	long stopTimeMs;
	long backgroundTimeMs;

	AgentContext agentImpl;
	/**
	 * Start time of the chain entry that is still waiting for its duration; zero means there is
	 * none, so updateActionChain only appends.
	 */
	private long lastChainTimeMs = 0L;
	/**
	 * Holds "Launcher" until a tracked activity is seen, and "err" when handleActivityStart gets
	 * an empty name.
	 */
	String currentActivityName = "Launcher";
	/**
	 * Set to true by the first onActivityReport; nothing in this class sets it back to false.
	 */
	private boolean running = false;
	private LooperThread handlerThread;
	/**
	 * A single record reused for every activity, with its fields overwritten on each start and
	 * stop; recordActivity copies the values into a new bean, so earlier snapshots keep their
	 * numbers.
	 */
	ActivityTimes currentRecord;
	/**
	 * Names pushed on start; handleActivityStop pops only when the top of the stack matches the
	 * stopping activity.
	 */
	Stack<String> activityStack;
	/**
	 * Copy-on-write list so readers can iterate while the tracker edits it; entries look like
	 * "4000@Main" and later "3000@Main@X" once a duration and actions are added.
	 */
	List<String> actionChain;
	private List<ActivityResultBean> activityResults;
	/**
	 * Serialises the read, rewrite and append steps on the action chain in updateActionChain and
	 * clearChain.
	 */
	private ReentrantLock chainLock;
	Logger logger = LogManager.getLogger();

	/**
	 * Delegates to the empty constructor and then builds the thread object, the record and the
	 * collections; the handler stays null until startHandler creates it on the thread's looper.
	 */
	ActivityTracker(byte b) {
		this();
		handler = null;
		handlerThread = new NamedLooperThread("ActivityHandler");
		currentRecord = new ActivityTimes(this);
		activityStack = new Stack();
		actionChain = new CopyOnWriteArrayList();
		activityResults = new CopyOnWriteArrayList();
		chainLock = new ReentrantLock();
	}

	/**
	 * Leaves every field at its default; in the code shown it is reached only through this() from
	 * the byte constructor.
	 */
	private ActivityTracker() {

	}

	/**
	 * Passes null, so the agent context already stored on the shared instance is left unchanged.
	 */
	public static ActivityTracker getInstance() {
		return initInstance(null);
	}

	/**
	 * A non-null context replaces agentImpl on the shared ReflectTargets.INSTANCE, and a null one
	 * keeps the current value; both paths return that same object.
	 */
	static ActivityTracker initInstance(AgentContext agentContext) {
		if (agentContext != null) {
			ReflectTargets.INSTANCE.agentImpl = agentContext;
		}
		return ReflectTargets.INSTANCE;
	}

	/**
	 * Recreates the thread object if stopHandler cleared it and starts it only when it is not
	 * alive, so repeated calls are allowed; each call binds a new ActivityHandler to the thread's
	 * looper. Failures are logged and not thrown.
	 */
	public final void startHandler() {
		try {
			if (this.handlerThread == null) {
				this.handlerThread = new NamedLooperThread("ActivityHandler");
			}

			if (!this.handlerThread.isAlive()) {
				this.handlerThread.start();
			}

			this.handler = new ActivityHandler(this,
					this.handlerThread.getLooper());
			AgentConfig agentConfig = AgentConfig.getInstance();
			if (agentConfig.debugEnabled.get()) {
				logger.info("Activity started successed!");
			}
		} catch (Throwable t) {
			logger.exception("ActivityHandler startHandler", t);
		}
	}

	/**
	 * The thread reference is cleared only when quitLooper reports success. The handler field
	 * keeps its old value, but sendActivityMessage also requires a live handlerThread, so nothing
	 * is posted until startHandler runs again.
	 */
	public final void stopHandler() {
		if (this.handler != null && this.handlerThread != null) {
			if (this.handlerThread.quitLooper()) {
				this.handlerThread = null;
			}
		}
	}

	final ActivityTimes getCurrentRecord() {
		return this.currentRecord;
	}

	final boolean isRunning() {
		return this.running;
	}

	public final long getActivityStartTimeMs() {
		return this.activityStartTimeMs;
	}

	public final String getCurrentActivityName() {
		return this.currentActivityName;
	}

	/**
	 * Returns a copy, so callers cannot change the tracker's list. When the chain is empty it
	 * returns one synthetic entry built from the launch time: with launch time 1200 and described
	 * actions X it is "1200@Launcher@X", and "1200@Launcher" when there are no actions. Any
	 * exception gives null.
	 */
	public final List<String> getActionChain() {
		try {
			List chain = new ArrayList();
			if (this.actionChain.size() > 0) {
				chain.addAll(this.actionChain);
			} else {
				long launchTime = AgentConfig.getLaunchTime();
				String actions = UserActionTracker.getInstance()
						.describeActions();
				if (actions != null) {
					chain.add(launchTime + "@Launcher@" + actions);
				} else {
					chain.add(launchTime + "@Launcher");
				}
			}

			return chain;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	final void clearChain() {
		// The lock is taken here and released in the finally block only when the current thread
		// holds it, so unlock never runs on a lock this thread does not own.
		if (!Thread.holdsLock(this.chainLock)) {
			this.chainLock.lock();
		}

		try {
			// Resetting this is what stops the next updateActionChain from rewriting a stale last
			// entry; it then only appends.
			this.lastChainTimeMs = 0L;
			if (this.actionChain.size() > 0) {
				this.actionChain.clear();
			}
		} finally {
			if (this.chainLock.isHeldByCurrentThread()) {
				this.chainLock.unlock();
			}

		}

	}

	// Falls back to 10000 when the converted time is not positive.
	private static long normalizeDuration(long uptimeMs) {
		// handleActivityStart and handleActivityStop both pass their times through here, so the
		// start and end of a record are on the same converted scale.
		long converted = AgentConfig.convertUptime(uptimeMs);
		if (converted <= 0L) {
			converted = 10000L;
		}

		return converted;
	}

	final long getResumeTimeMs() {
		return this.resumeTimeMs;
	}

	final long getPauseTimeMs() {
		return this.pauseTimeMs;
	}

	final long getStopTimeMs() {
		return this.stopTimeMs;
	}

	final long getBackgroundTimeMs() {
		return this.backgroundTimeMs;
	}

	/**
	 * Copies the record into a new bean and stamps its view time as wall-clock milliseconds times
	 * 1000. A null record adds nothing. It runs on start, when endTime is 0, and again on a
	 * matched stop, so one activity usually produces two beans.
	 */
	private void recordActivity(ActivityTimes record) {
		if (record != null) {
			ActivityResultBean arb = new ActivityResultBean();
			arb.mActivityName = record.activityName;
			arb.mStartTimeUs = record.startTime;
			arb.mEndTimeUs = record.endTime;
			arb.mLaunchTimeUs = record.loadTimeUs;
			arb.mViewTimeUs = System.currentTimeMillis() * 1000L;
			synchronized (this.activityResults) {
				this.activityResults.add(arb);
			}
		}
	}

	/**
	 * Returns the live list rather than a copy, so callers see beans added afterwards and
	 * clearActivityResults empties what they hold.
	 */
	final List<ActivityResultBean> getActivityResults() {
		return this.activityResults;
	}

	final void clearActivityResults() {
		synchronized (this.activityResults) {
			this.activityResults.clear();
		}
	}

	// Rewrites the last entry as "<time spent>@<rest>" and appends "<start time>@<current activity>".
	private void updateActionChain(List<String> chain) {
		if (!Thread.holdsLock(this.chainLock)) {
			this.chainLock.lock();
		}

		try {
			// Worked example: the chain is ["1000@Main"] with lastChainTimeMs 1000, and Detail
			// starts at 4000. The last entry becomes "3000@Main", everything after its first "@"
			// is kept so appended actions survive, and "4000@Detail" is appended. An empty list
			// combined with a nonzero lastChainTimeMs makes get throw; the catch logs it and no
			// entry is added.
			if (this.lastChainTimeMs != 0L) {
				String last = (String) chain.get(chain.size() - 1);
				int separator = last.indexOf("@");
				String updated = this.activityStartTimeMs - this.lastChainTimeMs
						+ "@"
						+ last.substring(separator + 1, last.length());
				chain.remove(chain.size() - 1);
				chain.add(updated);
			}

			String entry = this.activityStartTimeMs + "@"
					+ this.currentActivityName;
			// Recorded so that the next start can compute how long this entry's activity was in
			// front.
			this.lastChainTimeMs = this.activityStartTimeMs;
			chain.add(entry);
		} catch (Exception e) {
			this.logger.error("ActivityInfo -- update createACStream exception");
		} finally {
			if (this.chainLock.isHeldByCurrentThread()) {
				this.chainLock.unlock();
			}

		}

	}

	/**
	 * The resume mark is taken before the tracking filter, so onActivityLaunchEnd can measure from
	 * it even for filtered activities. This callback does not check whether the agent is enabled.
	 */
	final void onActivityResume(String activityName) {
		try {
			resumeTimeMs = SystemClock.uptimeMillis();
			if (!AgentContext.shouldTrack(activityName)) {
				return;
			}

			this.currentActivityName = activityName;
			TraceSettings.traceResume(this.currentActivityName, this.resumeTimeMs);
		} catch (Exception e) {
			logger.exception("WiseAPMSDK-ACI", e);
		}

	}

	/**
	 * Passes the start to TraceSettings only when the agent is enabled and the activity passes the
	 * tracking filter; it changes no tracker state.
	 */
	final void onActivityStart(String activityName) {

		try {
			if (!AgentConfig.getInstance().isAgentEnabled()) {
				return;
			}

			if (!AgentContext.shouldTrack(activityName)) {
				return;
			}

			TraceSettings.traceStart(activityName);
		} catch (Exception e) {
			logger.exception("WiseAPMSDK-ACI", e);
		}

	}

	/**
	 * Stores its uptime in resumeTimeMs, so a later onActivityLaunchEnd measures from this point.
	 * No tracking filter is applied before currentActivityName is updated.
	 */
	final void onActivityPauseStart(String activityName) {

		try {
			resumeTimeMs = SystemClock.uptimeMillis();
			if (!AgentConfig.getInstance().isAgentEnabled()) {
				return;
			}

			this.currentActivityName = activityName;
			TraceSettings.tracePauseStart(currentActivityName, resumeTimeMs);
		} catch (Exception e) {
			logger.exception("WiseAPMSDK-ACI", e);
		}

	}

	/**
	 * Only the agent-enabled check applies; no tracking filter is applied here.
	 */
	final void onActivityEnd(String activityName) {
		try {
			if (!AgentConfig.getInstance().isAgentEnabled()) {
				return;
			}

			TraceSettings.traceEnd(activityName);
		} catch (Exception e) {
			logger.exception("WiseAPMSDK-ACI", e);
		}

	}

	/**
	 * The pause mark is recorded before the enable and tracking checks, so it is set for every
	 * activity and feeds the load-time fallback in onActivityLaunchEnd.
	 */
	final void onActivityPause(String activityName) {

		try {
			pauseTimeMs = SystemClock.uptimeMillis();
			if (!AgentConfig.getInstance().isAgentEnabled()) {
				return;
			}

			if (!AgentContext.shouldTrack(activityName)) {
				return;
			}

			this.currentActivityName = activityName;
			TraceSettings.tracePause(activityName, pauseTimeMs);
		} catch (Exception e) {
			logger.exception("WiseAPMSDK-ACI", e);
		}

	}

	/**
	 * Forwards the end of a pause to TraceSettings under the same enable and tracking checks as
	 * onActivityStart.
	 */
	final void onActivityPauseEnd(String activityName) {
		try {
			if (!AgentConfig.getInstance().isAgentEnabled()) {
				return;
			}

			if (!AgentContext.shouldTrack(activityName)) {
				return;
			}

			TraceSettings.tracePauseEnd(activityName);
		} catch (Exception e) {
			logger.exception("WiseAPMSDK-ACI", e);
		}

	}

	/**
	 * Traces the display with the current uptime; unlike onActivityReport it does not post a
	 * handler message.
	 */
	final void onActivityDisplay(String activityName) {

		try {
			if (!AgentConfig.getInstance().isAgentEnabled()) {
				return;
			}

			if (!AgentContext.shouldTrack(activityName)) {
				return;
			}

			TraceSettings.traceDisplay(activityName, SystemClock.uptimeMillis());
		} catch (Exception e) {
			logger.exception("WiseAPMSDK-ACI", e);
		}

	}

	/**
	 * The tracking filter is applied to lastActivityName, while the display trace, the visibility
	 * notice and message 8 all carry activityName with one shared uptime. The running flag is set
	 * even when the agent is disabled or the context is missing.
	 */
	final void onActivityReport(String activityName, String lastActivityName) {
		try {
			if (!this.running) {
				this.running = true;
				AgentConfig.logger.info("IxreZaAgent running");
			}

			if (AgentConfig.getInstance().isAgentEnabled() && this.agentImpl != null) {
				if (AgentContext.shouldTrack(lastActivityName)) {
					long uptimeMs = SystemClock.uptimeMillis();
					TraceSettings.traceDisplay(activityName, uptimeMs);
					AppForegroundMonitor.onActivityVisible(activityName);
					sendActivityMessage(8, activityName, uptimeMs);
				}

			}
		} catch (Exception e) {
			logger.exception("WiseAPMSDK-ACI", e);
		}

	}

	
	/**
	 * Stores the load time in microseconds on the shared record before the enable and tracking
	 * checks, so it is set even when tracing is skipped. Priority is resume, then background, then
	 * pause: with resume 0, background 2000, pause 1500 and stop 2350, the result is 350 ms and
	 * loadTimeUs is 350000.
	 */
	final void onActivityLaunchEnd(String activityName){
		try {
			stopTimeMs=SystemClock.uptimeMillis();
			long loadTimeMs;
			// Measured from the latest of resume, background or pause marks; 100 ms when none is set
			if (resumeTimeMs==0) {
				if (backgroundTimeMs==0) {
					if (pauseTimeMs==0) {
						loadTimeMs=100l;
					}else {
						loadTimeMs=stopTimeMs-pauseTimeMs;
					}
				}else {
					loadTimeMs=stopTimeMs-backgroundTimeMs;
				}
			}else {
				loadTimeMs=stopTimeMs-resumeTimeMs;
			}
			currentRecord.loadTimeUs=1000*loadTimeMs;
			if (!AgentConfig.getInstance().isAgentEnabled()) {
				return;
			}
			if (!AgentContext.shouldTrack(activityName)) {
				return;
			}
			TraceSettings.traceLaunchEnd(activityName,stopTimeMs);
		} catch (Exception e) {
			logger.exception("WiseAPMSDK-ACI", e);
		}
	}
	/**
	 * Supplies the second choice of reference point for onActivityLaunchEnd; handleActivityStop
	 * sets it back to zero.
	 */
	final void markBackgroundTime() {
		backgroundTimeMs = SystemClock.uptimeMillis();
	}

	/**
	 * Posts message 9 only when the agent is enabled, a context is set, the context allows
	 * interaction tracking and the activity passes the filter.
	 */
	final void onActivityInteract(String activityName) {
		try {
			if (AgentConfig.getInstance().isAgentEnabled() && this.agentImpl != null) {
				if (this.agentImpl.isInteractEnabled() && AgentContext.shouldTrack(activityName)) {
					this.sendActivityMessage(9, activityName, SystemClock.uptimeMillis());
				}

			}
		} catch (Exception e) {
			this.logger.exception("WiseAPMSDK-ACI", e);
		}
	}

	/**
	 * Notifies AppForegroundMonitor of a stop only when a context is set and the agent is enabled;
	 * errors are logged.
	 */
	final void flushReports() {
		try {
			if (this.agentImpl != null && AgentConfig.getInstance().isAgentEnabled()) {
				AppForegroundMonitor.onActivityStopped();
			}
		} catch (Exception e) {
			this.logger.exception("WiseAPMSDK-ACI", e);
		}

	}

	/**
	 * Reports the activity as no longer visible under the same enable, context and tracking checks
	 * used by onActivityReport.
	 */
	final void onActionEvent(String activityName) {
		try {
			if (AgentConfig.getInstance().isAgentEnabled() && this.agentImpl != null) {
				if (!AgentContext.shouldTrack(activityName)) {
					return;
				}

				AppForegroundMonitor.onActivityNotVisible(activityName);
			}
		} catch (Exception e) {
			this.logger.exception("WiseAPMSDK-ACI", e);
		}

	}

	/**
	 * Posts message 10 only when every link of the chain is present, the stored "safeGuard" flag
	 * is false or absent (false is the default), crash guarding is enabled and the handler's
	 * looper thread is alive. Any exception is printed and swallowed.
	 */
	public final void triggerCrashCheck() {
		try {
			if (this.agentImpl != null && this.agentImpl.getActivityMonitor() != null && this.agentImpl.getContext() != null
					&& this.agentImpl.getActivityMonitor().getCrashConfig() != null
					&& !getBooleanPref(this.agentImpl.getContext(), "CrashSafeGuard", "safeGuard")
					&& this.agentImpl.getActivityMonitor().getCrashConfig().isCrashGuardEnabled() && this.handler != null
					&& this.handler.getLooper().getThread().isAlive()) {
				this.handler.sendEmptyMessage(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Packs the name under "acName" and the time under "acTimeMs"; when the handler or its thread
	 * is missing or dead the message is silently dropped.
	 */
	private void sendActivityMessage(int what, String activityName, long timeMs) {
		if (this.handler != null && this.handlerThread != null && this.handlerThread.isAlive()) {
			Message msg = Message.obtain(this.handler);
			msg.what = what;
			Bundle bundle = new Bundle();
			bundle.putString("acName", activityName);
			bundle.putLong("acTimeMs", timeMs);
			msg.setData(bundle);
			this.handler.sendMessage(msg);
		}

	}

	// Pushes the activity onto the stack and opens a new timing record for it.
	static void handleActivityStart(ActivityTracker tracker, String activityName, long timeMs) {
		AgentContext agentContext = tracker.agentImpl;
		// Nothing changes unless a context is set and activity monitoring is enabled in its
		// configuration.
		if (agentContext != null && agentContext.getActivityMonitor().getActivityConfig().isEnabled()) {
			if (activityName != null && activityName.length() > 0) {
				tracker.currentActivityName = activityName;
			} else {
				tracker.currentActivityName = "err";
			}
			tracker.activityStartTimeMs = normalizeDuration(timeMs);
			tracker.activityStack.push(tracker.currentActivityName);
			// Must follow the assignment of activityStartTimeMs, because updateActionChain uses
			// that value both to close the previous entry and to time the new one.
			tracker.updateActionChain(tracker.actionChain);
			ActivityTimes record = tracker.currentRecord;
			record.startTime = tracker.activityStartTimeMs;
			// Reset to 0 so that the bean recorded below marks an activity that is still open.
			record.endTime = 0L;
			record.activityName = tracker.currentActivityName;
			if (AgentConfig.getInstance().debugEnabled.get()) {
				tracker.logger.debug("ActivityInfo add record  activityName=" + tracker.currentActivityName + "\n"
						+ tracker.currentRecord.toString());
			}
			tracker.recordActivity(tracker.currentRecord);
		}
	}

	// Pops the activity, closes its timing record and appends the pending user actions to the last chain entry.
	static void handleActivityStop(ActivityTracker tracker, String activityName, long timeMs) {
		// The four uptime marks are cleared before any early return, so the next launch
		// measurement never uses marks from the previous activity.
		tracker.resumeTimeMs = 0L;
		tracker.pauseTimeMs = 0L;
		tracker.stopTimeMs = 0L;
		tracker.backgroundTimeMs = 0L;
		if (activityName == null) {
			tracker.logger.error("activity name null!!!");
			return;
		}
		AgentContext agentContext = tracker.agentImpl;
		if (agentContext == null) {
			tracker.logger.error("mAgentImpl null!!!");
			return;
		}
		if (agentContext.getActivityMonitor().getActivityConfig().isEnabled()) {
			if (tracker.activityStack.size() > 0) {
				// A stop that does not match the top of the stack leaves the stack and record as
				// they are and calls no pause notice, yet the user actions below are still
				// attached to the chain.
				if (tracker.activityStack.peek().equals(activityName)) {
					tracker.activityStack.pop();
					tracker.activityEndTimeMs = normalizeDuration(timeMs);
					tracker.currentRecord.endTime = tracker.activityEndTimeMs;
					if (AgentConfig.getInstance().debugEnabled.get()) {
						tracker.logger.debug(tracker.currentRecord.toString());
					}
					tracker.recordActivity(tracker.currentRecord);
					AgentContext currentContext = tracker.agentImpl;
					if (currentContext != null) {
						// The pause notice goes out on a matched pop or when the stack is empty,
						// and not on a mismatch.
						currentContext.getActivityMonitor().onActivityPaused();
					}
				}
			} else {
				AgentContext currentContext = tracker.agentImpl;
				if (currentContext != null) {
					currentContext.getActivityMonitor().onActivityPaused();
				}
			}
			String actions = UserActionTracker.getInstance().describeActions();
			if (AgentConfig.getInstance().debugEnabled.get()) {
				tracker.logger.info("ixrezaOnPause actionChain : " + actions);
			}
			// Cleared right after being read, so each batch of actions is attached to one chain
			// entry only.
			UserActionTracker.getInstance().clearActions();
			int size = tracker.actionChain.size();
			if (size > 0) {
				try {
					List<String> chain = tracker.actionChain;
					size--;
					String last = chain.get(size);
					// With last entry "4000@Detail" and actions X it becomes "4000@Detail@X"; the
					// next updateActionChain replaces only the part before the first "@", so "@X"
					// is kept.
					String updated = actions != null ? last + "@" + actions : last;
					tracker.actionChain.remove(size);
					tracker.actionChain.add(updated);
				} catch (Exception e) {
					tracker.logger.error("ActivityHandler onPause Exception:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Looks up a fixed English description for the config response code, with 54 and 55 sharing
	 * one text and unknown codes giving "no such resposeCode". It then logs the code and prints a
	 * multi-line status through StringUtils.printInfo with the app key, config URL, agent and
	 * rewriter versions, and the code with its text. A failed response replaces the leading line,
	 * and crash-only mode adds an extra line on success.
	 */
	public static void logResponseCode(boolean success, int code) {
		String resposeMsg = "";
		switch (code) {
			case 0:
				resposeMsg = "Not http request";
				break;
			case 1:
				resposeMsg = "The content length of Request is zero";
				break;
			case 2:
				resposeMsg = "Read the content abnormal";
				break;
			case 3:
				resposeMsg = "The channel reads data or the thread pool is experiencing an exception";
				break;
			case 4:
				resposeMsg = "Protocol resolution exception";
				break;
			case 5:
				resposeMsg = "Server internal exception";
				break;
			case 6:
				resposeMsg = "Protocol configRequest is missing required parameters";
				break;
			case 7:
				resposeMsg = "App does not exist";
				break;
			case 8:
				resposeMsg = "App user does not exist";
				break;
			case 9:
				resposeMsg = "App belongs to the user level does not exist";
				break;
			case 10:
				resposeMsg = "App belongs to monthly control user does not exist";
				break;
			case 11:
				resposeMsg = "App Monthly control User status does not exist";
				break;
			case 12:
				resposeMsg = "App user status does not exist";
				break;
			case 13:
				resposeMsg = "Return the response to redis cache";
				break;
			case 14:
				resposeMsg = "Need to call the interface (config server return) to obtain a real ip address";
				break;
			case 20:
				resposeMsg = "App Monthly control user is not enabled";
				break;
			case 21:
				resposeMsg = "App Monthly control user has expired";
				break;
			case 22:
				resposeMsg = "App Monthly control user has frozen";
				break;
			case 23:
				resposeMsg = "App user is not enabled";
				break;
			case 24:
				resposeMsg = "App user has expired";
				break;
			case 25:
				resposeMsg = "App user has been frozen";
				break;
			case 26:
				resposeMsg = "The client in the app client blacklist is filtered";
				break;
			case 27:
				resposeMsg = "The sdk version is less than or equal to the configuration sdk version is filtered";
				break;
			case 30:
				resposeMsg = "redis filter——> Does not meet the filter conditions directly return";
				break;
			case 31:
				resposeMsg = "redis filter——> Did not participate in monthly live statistics and the current monthly control of the user monthly activity is unlimited and the current number of months is greater than the user live";
				break;
			case 32:
				resposeMsg = "redis filter——> Not live in the live statistics of the current monthly live control users live more than the monthly living";
				break;
			case 33:
				resposeMsg = "redis filter——> Not live in the live statistics of the current monthly survival of the user is greater than the configuration live";
				break;
			case 34:
				resposeMsg = "redis filter——> The day has been sampled and does not allow repeated sampling and is not retry";
				break;
			case 35:
				resposeMsg = "redis filter——> Do not participate in sampling on that day and the number of samples is not all and the current day activity> = user configuration day";
				break;
			case 40:
				resposeMsg = "redis filter——> The day has been sampled and allowed to repeat sampling";
				break;
			case 41:
				resposeMsg = "redis filter——> The day has been sampled and does not allow repeated sampling and is retry";
				break;
			case 42:
				resposeMsg = "redis filter——> The day is not involved in sampling and the number of samples is all";
				break;
			case 43:
				resposeMsg = "redis filter——> Monthly activity is unlimited and allows repeated sampling.";
				break;
			case 50:
				resposeMsg = "redis filter——> Did not participate in monthly live statistics and the current monthly control of the user monthly activity is unlimited and the current number of months is greater than the user live";
				break;
			case 51:
				resposeMsg = "redis filter——> Not live in the live statistics of the current monthly live control users live more than the monthly living";
				break;
			case 52:
				resposeMsg = "redis filter——> Not live in the live statistics of the current monthly survival of the user is greater than the configuration live";
				break;
			case 53:
				resposeMsg = "redis filter——> Has been involved in sampling and does not allow repeated sampling and is not retry";
				break;
			case 54:
			case 55:
				resposeMsg = "redis filter——> No sample is sampled and the number of samples is not all and the current number of samples is sampled> = Number of samples configured";
				break;
			case 60:
				resposeMsg = "redis filter——> Has been involved in sampling and allowed to repeat sampling";
				break;
			case 61:
				resposeMsg = "redis filter——>Has been involved in sampling and does not allow repeated sampling and is retry";
				break;
			case 62:
				resposeMsg = "redis filter——> The custom split scheme is selected without sampling and the number of samples is not all and the current sampled number <number of samples configured";
				break;
			case 63:
				resposeMsg = "redis filter——> No sample is sampled and the number of samples is not all and the current sampled number less than number of samples configured";
				break;
			case 64:
				resposeMsg = "redis filter——> No sample is sampled and the number of samples is all";
				break;
			default:
				resposeMsg = "no such resposeCode";
		}

		AgentConfig.logger.info("response code : " + success + "(" + code + ")");
		String agentState = "Config连接成功\n";
		if (success) {
			if (AgentConfig.getInstance().isCrashOnlyMode()) {
				agentState = agentState + "\n上次app发生wiseapm崩溃，本次只启动崩溃收集功能";
			}
		} else {
			agentState = "服务器返回不抓数据\n";
		}

		agentState = agentState + "appkey为:" + AgentConfig.getInstance().getAppKey()
				+ "\nconfig地址为:" + AgentConfig.getInstance().getConfigUrl()
				+ "\nsdk版本号为:" + Agent.getAgentVersion()
						+ "/" + Agent.getClassRewriterVersion()
				+ "\n(config返回状态码为：" + code
				+ " " + resposeMsg + ")";
		StringUtils.printInfo(agentState);
	}

	// Up to three rounds of three attempts, waiting a minute between rounds.
	public static long resolveIpWithRetry(String url) throws Exception {
		// Worst case is nine requests and two one-minute sleeps, so this blocks the caller for
		// over two minutes when every attempt fails. An interrupt during a sleep ends the retries
		// and keeps the thread's interrupt status set.
		int attempts = 3;
		int rounds = 3;

		while (attempts > 0 && rounds > 0) {
			// -1 is the failure signal from fetchResolvedIp, so a response whose packed value is
			// -1 also counts as a failed attempt.
			long ip = fetchResolvedIp(url);
			if (ip != -1L) {
				return ip;
			}

			--attempts;
			// The third failure in a round uses up that round; the last round exits without
			// sleeping, which is why a full failure ends after the ninth request.
			if (attempts == 0) {
				--rounds;
				if (rounds == 0) {
					break;
				}

				try {
					Thread.sleep(60000L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return -1L;
				}

				attempts = 3;
			}
		}

		return -1L;
	}

	/**
	 * Packs the four address bytes big-endian into an int and then widens it to long, so the int's
	 * sign carries over: a first byte of 192 contributes 0xC0000000, which is -1073741824 as an
	 * int, and the result is negative. Null, empty or unresolvable input gives -1.
	 */
	private static long ipToLong(String ip) {
		long result = -1L;
		if (ip != null && ip.length() != 0) {
			try {
				byte[] address = resolveAddress(ip);
				// Each byte is masked after shifting so that the sign extension of a negative Java
				// byte does not fill higher bits; byte 0xC0 is -64, -64 << 8 is 0xFFFFC000, and
				// masking with 0xFF00 leaves 0xC000.
				int value = address[3] & 255 | address[2] << 8 & '\uff00' | address[1] << 16 & 16711680;
				value |= address[0] << 24 & -16777216;
				result = (long) value;
			} catch (Exception e) {
			}

			return result;
		} else {
			return -1L;
		}
	}

	/**
	 * InetAddress.getByName accepts literals and host names, so a name may trigger a DNS lookup;
	 * every failure becomes IllegalArgumentException, which ipToLong catches and turns into -1.
	 */
	private static byte[] resolveAddress(String ip) {
		try {
			return InetAddress.getByName(ip).getAddress();
		} catch (Exception e) {
			throw new IllegalArgumentException(ip + " is invalid IP");
		}
	}

	/**
	 * Only an HTTP 200 response counts. The body is decoded with the platform default charset,
	 * trimmed and packed by ipToLong; any exception, a null response or an empty url gives -1.
	 */
	private static long fetchResolvedIp(String url) {
		long result = -1L;
		if (url != null && url.length() != 0) {
			try {
				DataBlock response = TransportHandler.getInstance().request(url);
				if (response != null && response.status == 200) {
					String body = new String(response.data);
					long ip = ipToLong(body.trim());
					result = ip;
				}
			} catch (Exception e) {
			}

			return result;
		} else {
			return -1L;
		}
	}

	// Turns the object lists of the upload payload into a key row followed by value rows.
	public static String filterUploadData(String uploadData) {
		// The payload shape is root.udr.d, a list of items. Each item may hold "ti" threads whose
		// "tc" contents are converted, and "e" events whose value "v" has lists converted
		// according to the kind "k". Every converted list becomes an array whose first element is
		// the bean's KEYS and whose later elements are one value row per object, so two objects
		// give [KEYS, row1, row2]. A failure outside the per-section catches returns null.
		try {
			JSONObject root = new JSONObject(uploadData);
			JSONObject udr = root.getJSONObject("udr");
			JSONArray items = udr.getJSONArray("d");
			int itemCount = items.length();
			JSONArray d = new JSONArray();

			for (int i = 0; i < itemCount; ++i) {
				JSONObject item = items.getJSONObject(i);

				try {
					JSONArray threads = item.getJSONArray("ti");
					JSONArray newThreads = new JSONArray();

					for (int i1 = 0; i1 < threads.length(); ++i1) {
						JSONObject thread = threads.getJSONObject(i1);
						JSONArray contents = new JSONArray();
						JSONArray rawContents = thread.getJSONArray("tc");
						contents.put(ThirdContentBean.KEYS);

						for (int i2 = 0; i2 < rawContents.length(); ++i2) {
							JSONObject content = rawContents.getJSONObject(i2);
							contents.put(ThirdContentBean.getThirdContentValues(content));
						}

						thread.remove("tc");
						thread.put("tc", contents);
						newThreads.put(thread);
					}

					item.remove("ti");
					item.put("ti", newThreads);
				} catch (Exception e) {
					// an item without a readable "ti" list is kept as it is
				}

				try {
					// Handled kinds are "h5" (wr), "interact" and "aLag" (ti, mi, mc),
					// "livestream" (lsrtd, lt) and "videocall" (vcrd); the last two are skipped
					// while AgentFlags.mediaDisabled is set, and any other kind is left untouched.
					JSONArray events = item.getJSONArray("e");
					JSONArray newEvents = new JSONArray();
					int eventCount = events.length();

					for (int eventIndex = 0; eventIndex < eventCount; ++eventIndex) {
						JSONObject event = events.getJSONObject(eventIndex);
						String kind = event.getString("k");
						if (!kind.equals("h5")) {
							if (kind.equals("interact") || kind.equals("aLag")) {
								JSONObject value = event.getJSONObject("v");
								try {
									JSONArray threadInfos = value.getJSONArray("ti");
									JSONArray threadRows = new JSONArray();
									threadRows.put(ThreadInfoBean.KEYS);

									for (int i1 = 0; i1 < threadInfos.length(); ++i1) {
										JSONObject threadInfo = threadInfos.getJSONObject(i1);
										threadRows.put(ThreadInfoBean.getThreadInfoValues(threadInfo));
									}

									value.remove("ti");
									value.put("ti", threadRows);
									// If "ti" converts but "mi" or "mc" is missing, the exception
									// ends this event's conversion at that point and is logged;
									// the other events are still processed.
									JSONArray methodInfos = value.getJSONArray("mi");
									JSONArray methodRows = new JSONArray();
									methodRows.put(MethodInfoBean.KEYS);

									for (int i2 = 0; i2 < methodInfos.length(); ++i2) {
										JSONObject methodInfo = methodInfos.getJSONObject(i2);
										methodRows.put(MethodInfoBean.getMethodInfoValues(methodInfo));
									}

									value.remove("mi");
									value.put("mi", methodRows);
									JSONArray memoryCpuInfos = value.getJSONArray("mc");
									JSONArray memoryCpuRows = new JSONArray();
									memoryCpuRows.put(MemoryCpuInfoBean.KEYS);

									for (int i2 = 0; i2 < memoryCpuInfos.length(); ++i2) {
										JSONObject memoryCpuInfo = memoryCpuInfos.getJSONObject(i2);
										memoryCpuRows.put(MemoryCpuInfoBean.getMemoryCpuInfoValues(memoryCpuInfo));
									}

									value.remove("mc");
									value.put("mc", memoryCpuRows);
									event.remove("v");
									event.put("v", value);
									newEvents.put(eventIndex, event);
								} catch (Exception e) {
									LogManager.getLogger().exception("parse ir(InteractResult) exception", e);
								}
							} else if (kind.equals("livestream")) {
								if (!AgentFlags.mediaDisabled) {
									JSONObject value = event.getJSONObject("v");
									try {
										JSONArray realTimeData = value.getJSONArray("lsrtd");
										JSONArray realTimeRows = new JSONArray();
										realTimeRows.put(LiveStreamRealTimeDataBean.KEYS);
										int realTimeCount = realTimeData.length();

										for (int i1 = 0; i1 < realTimeCount; ++i1) {
											JSONObject realTime = realTimeData.getJSONObject(i1);
											realTimeRows.put(LiveStreamRealTimeDataBean.getLiveStreamRealTimeDataValues(realTime));
										}

										value.remove("lsrtd");
										value.put("lsrtd", realTimeRows);
										JSONArray lagTimes = value.getJSONArray("lt");
										JSONArray lagRows = new JSONArray();
										lagRows.put(LiveLagTimeBean.KEYS);
										int lagCount = lagTimes.length();

										for (int i2 = 0; i2 < lagCount; ++i2) {
											JSONObject lagTime = lagTimes.getJSONObject(i2);
											lagRows.put(LiveLagTimeBean.getLiveLagDataValues(lagTime));
										}

										value.remove("lt");
										value.put("lt", lagRows);
										event.remove("v");
										event.put("v", value);
										newEvents.put(eventIndex, event);
									} catch (Exception e) {
										LogManager.getLogger().exception("parse ls（LiveStream）exception", e);
									}
								}
							} else if (kind.equals("videocall") && !AgentFlags.mediaDisabled) {
								JSONObject value = event.getJSONObject("v");
								try {
									JSONArray realTimeData = value.getJSONArray("vcrd");
									JSONArray realTimeRows = new JSONArray();
									realTimeRows.put(VideoCallRealTimeDataBean.KEYS);
									int realTimeCount = realTimeData.length();

									for (int i1 = 0; i1 < realTimeCount; ++i1) {
										JSONObject realTime = realTimeData.getJSONObject(i1);
										realTimeRows.put(VideoCallRealTimeDataBean.getVideoCallRealTimeDataValues(realTime));
									}

									value.remove("vcrd");
									value.put("vcrd", realTimeRows);
									event.remove("v");
									event.put("v", value);
									newEvents.put(eventIndex, event);
								} catch (Exception e) {
									LogManager.getLogger().exception("parse vc(videocall) exception", e);
								}
							}
						} else {
							JSONObject value = event.getJSONObject("v");
							try {
								JSONArray resources = value.getJSONArray("wr");
								JSONArray resourceRows = new JSONArray();
								resourceRows.put(WebviewResourceBean.KEYS);

								for (int i1 = 0; i1 < resources.length(); ++i1) {
									JSONObject resource = resources.getJSONObject(i1);
									resourceRows.put(WebviewResourceBean.getWebViewResourceValues(resource));
								}

								value.remove("wr");
								value.put("wr", resourceRows);
								event.remove("v");
								event.put("v", value);
								newEvents.put(eventIndex, event);
							} catch (Exception e) {
								LogManager.getLogger().exception("parse wr(WebviewResourceBean) exception", e);
							}
						}
					}
				} catch (Exception e) {
					LogManager.getLogger().exception("parse e exception", e);
				}

				// Each item is appended whether or not its sections converted, so the item count
				// and order are kept.
				d.put(item);
			}

			// The rebuilt item array replaces "d", and the updated udr object is then put back
			// under the root.
			udr.remove("d");
			udr.put("d", d);
			root.remove("udr");
			root.put("udr", udr);
			return root.toString();
		} catch (Throwable t) {
			LogManager.getLogger().exception("parse Upload data exception", t);
			return null;
		}
	}

	/**
	 * A missing key or a value that cannot be read as the requested type gives "" instead of an
	 * exception.
	 */
	public static String getJsonString(JSONObject jsonData, String key) {
		try {
			return jsonData.getString(key);
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * A missing or unreadable value gives 0.
	 */
	public static long getJsonLong(JSONObject jsonData, String key) {
		try {
			return jsonData.getLong(key);
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * A missing or unreadable value gives 0.
	 */
	public static int getJsonInt(JSONObject jsonData, String key) {
		try {
			return jsonData.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * A missing or unreadable value gives 0.0.
	 */
	public static double getJsonDouble(JSONObject jsonData, String key) {
		try {
			return jsonData.getDouble(key);
		} catch (JSONException e) {
			return 0d;
		}
	}

	/**
	 * A missing or unreadable value gives false.
	 */
	public static boolean getJsonBoolean(JSONObject jsonData, String key) {
		try {
			return jsonData.getBoolean(key);
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Reads the value as a double and narrows it to float; a missing or unreadable value gives
	 * 0.0f.
	 */
	public static float getJsonFloat(JSONObject jsonData, String key) {
		try {
			return (float) jsonData.getDouble(key);
		} catch (JSONException e) {
			return 0.0F;
		}
	}

	/**
	 * A missing key gives an empty string rather than null, so callers cannot tell it apart from a
	 * stored "".
	 */
	public static Object getJsonValue(JSONObject jsonData, String key) {
		try {
			return jsonData.get(key);
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Decodes the source with the platform default charset and writes each character back as UTF-8
	 * bytes into a gzip file. Errors are printed, not thrown; closing the output stream writes the
	 * gzip trailer, so an exception before close leaves an incomplete file.
	 */
	public static void gzipFile(String source, String target) {
		BufferedReader reader = null;
		BufferedOutputStream stream = null;

		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(source)));
			stream = new BufferedOutputStream(
					new GZIPOutputStream(new FileOutputStream(target)));

			int ch;
			while ((ch = reader.read()) != -1) {
				stream.write(String.valueOf((char) ch).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}

				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * toByteArray runs after gzipStream has closed the gzip stream, so the trailer has already
	 * been written and the returned bytes form a complete gzip stream.
	 */
	public static byte[] gzipCompress(byte[] source) throws Exception {
		ByteArrayInputStream input = new ByteArrayInputStream(source);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		gzipStream(input, output);
		byte[] result = output.toByteArray();
		output.flush();
		output.close();
		input.close();
		return result;
	}

	/**
	 * Closing the GZIPOutputStream finishes compression and also closes the given output; for a
	 * ByteArrayOutputStream that close has no effect on its contents.
	 */
	private static void gzipStream(InputStream input, OutputStream output) throws Exception {
		GZIPOutputStream gzip = new GZIPOutputStream(output);
		byte[] buffer = new byte[1024];

		int read;
		while ((read = input.read(buffer, 0, 1024)) != -1) {
			gzip.write(buffer, 0, read);
		}

		gzip.flush();
		gzip.close();
	}

	/**
	 * Throws when the input is not valid gzip data, since the exceptions from gunzipStream are not
	 * caught.
	 */
	public static byte[] gunzipBytes(byte[] compressedData) throws Exception {
		ByteArrayInputStream input = new ByteArrayInputStream(compressedData);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		gunzipStream(input, output);
		byte[] result = output.toByteArray();
		output.flush();
		output.close();
		input.close();
		return result;
	}

	/**
	 * The GZIPInputStream constructor reads the header at once, so data that is not gzip fails
	 * there with an IOException.
	 */
	private static void gunzipStream(InputStream input, OutputStream output) throws Exception {
		GZIPInputStream gzip = new GZIPInputStream(input);
		byte[] buffer = new byte[1024];

		int read;
		while ((read = gzip.read(buffer, 0, 1024)) != -1) {
			output.write(buffer, 0, read);
		}

		gzip.close();
	}

	/**
	 * Takes the first dotted-quad match, with each octet limited to 0 to 255, and replaces it with
	 * a host only when findHostByIp finds exactly one host listing that IP; otherwise the url is
	 * returned unchanged.
	 */
	public static String replaceIpInUrl(String url, Map<String, List<String>> ipListResult) {
		String ip = "";
		String ipRegex = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
		Pattern pattern = Pattern.compile(ipRegex);
		Matcher matcher = pattern.matcher(url);
		if (matcher.find()) {
			ip = matcher.group();
		}

		if (ip != null && !"".equals(ip) && ipListResult != null) {
			String host = findHostByIp(ipListResult, ip);
			if (host != null && !"".equals(host)) {
				url = url.replaceAll(ip, host);
			}
		}

		return url;
	}

	// Returns the host only when exactly one host lists the ip.
	public static String findHostByIp(Map<String, List<String>> ipListResult, String ip) {
		ArrayList hosts = new ArrayList();
		if (ipListResult != null) {
			Set keys = ipListResult.keySet();
			Iterator iterator = keys.iterator();

			while (iterator.hasNext()) {
				String host = (String) iterator.next();
				List ips = (List) ipListResult.get(host);
				if (ips != null && ips.size() > 0 && ips.contains(ip)) {
					hosts.add(host);
				}
			}
		}

		// No match, several matches or a null map all give "", which replaceIpInUrl treats as "do
		// not replace".
		return hosts.size() == 1 ? (String) hosts.get(0) : "";
	}

	public static int getHttpProtocolCode(String url) {
		return StringUtils.isEmpty(url) ? 1 : (url.startsWith("https://") ? 2 : 1);
	}

	public static int getH2ProtocolCode(String url) {
		return StringUtils.isEmpty(url) ? 3 : (url.startsWith("https://")
				|| url.startsWith("h2://") ? 4 : 3);
	}

	public static int getWssProtocolCode(String url) {
		return StringUtils.isEmpty(url) ? 5 : (url.startsWith("https://")
				|| url.startsWith("wss://") ? 6 : 5);
	}

	/**
	 * Mode 0 is the private mode; commit writes synchronously on the calling thread.
	 */
	public static void putIntPref(Context context, String name, String key, int value) {
		Editor editor = context.getSharedPreferences(name, 0).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * -1 is returned when the key is absent.
	 */
	public static int getIntPref(Context context, String name, String key) {
		return context.getSharedPreferences(name, 0).getInt(key, -1);
	}

	/**
	 * Writes synchronously through commit, like the other put helpers.
	 */
	public static void putLongPref(Context context, String name, String key, long value) {
		Editor editor = context.getSharedPreferences(name, 0).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * -1 is returned when the key is absent.
	 */
	public static long getLongPref(Context context, String name, String key) {
		return context.getSharedPreferences(name, 0).getLong(key, -1L);
	}

	public static void putBooleanPref(Context context, String name, String key, boolean value) {
		Editor editor = context.getSharedPreferences(name, 0).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * false is returned when the key is absent, which is how triggerCrashCheck treats an unset
	 * safeGuard flag.
	 */
	public static boolean getBooleanPref(Context context, String name, String key) {
		return context.getSharedPreferences(name, 0).getBoolean(key, false);
	}

	public static void putStringPref(Context context, String name, String key, String value) {
		Editor editor = context.getSharedPreferences(name, 0).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * An absent key gives the four-letter string "null", not a null reference.
	 */
	public static String getStringPref(Context context, String name, String key) {
		return context.getSharedPreferences(name, 0).getString(key, "null");
	}

	/**
	 * Logs under the "NetLog" tag only while network logging is enabled in AgentConfig.
	 */
	public static void logInfo(String message) {
		if (AgentConfig.getInstance().netLogEnabled.get()) {
			Log.i("NetLog", message);
		}

	}

	/**
	 * Same gate as logInfo, at error level.
	 */
	public static void logError(String message) {
		if (AgentConfig.getInstance().netLogEnabled.get()) {
			Log.e("NetLog", message);
		}

	}

	/**
	 * A null target or a null payload counts as not whitelisted, without calling the matcher.
	 */
	public static boolean isWhitelisted(FilterTarget target) {
		return hasPayload(target) ? WhitelistMatcher.matches(target.getPayload())
				: false;
	}

	/**
	 * A null target or a null payload counts as not blacklisted.
	 */
	public static boolean isBlacklisted(FilterTarget target) {
		return hasPayload(target) ? BlacklistMatcher.matches(target.getPayload())
				: false;
	}

	private static boolean hasPayload(FilterTarget target) {
		return target != null && target.getPayload() != null;
	}

	/**
	 * Calls the static SystemProperties.get(String, String) through reflection, so the receiver
	 * passed to invoke is ignored. If reflection fails, the result is "" rather than defaultValue.
	 */
	public static String getSystemProperty(String key, String defaultValue) {
		String value = null;

		try {
			Class systemProperties = Class.forName("android.os.SystemProperties");
			Class[] parameterTypes = new Class[]{String.class, String.class};
			Method getMethod = systemProperties.getMethod("get", parameterTypes);
			Object[] arguments = new Object[]{key, defaultValue};
			value = (String) getMethod.invoke(systemProperties, arguments);
		} catch (Exception e) {
		}

		if (value == null) {
			value = "";
		}

		return value;
	}

	/**
	 * These vendor checks compare Build.MANUFACTURER and Build.BRAND case-insensitively against
	 * fixed names; some also treat a non-empty vendor system property as a match.
	 */
	public static boolean isHuaweiDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")
				|| Build.BRAND.equalsIgnoreCase("HUAWEI")
				|| Build.BRAND.equalsIgnoreCase("HONOR");
	}

	public static boolean isEmuiDevice() {
		// A non-empty value of this system property is taken as the signal; an unreadable property
		// reads as "".
		String emuiVersion = getSystemProperty("ro.build.version.emui", "");
		return !TextUtils.isEmpty(emuiVersion);
	}

	public static boolean isOppoDevice() {
		// Any one of the manufacturer, either brand name or a non-empty ROM version property is
		// enough.
		return Build.MANUFACTURER.equalsIgnoreCase("OPPO")
				|| Build.BRAND.equalsIgnoreCase("OPPO")
				|| Build.BRAND.equalsIgnoreCase("REALME")
				|| !TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom", ""));
	}

	public static boolean isVivoDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("VIVO")
				|| Build.BRAND.equalsIgnoreCase("VIVO")
				|| !TextUtils.isEmpty(getSystemProperty("ro.vivo.os.version", ""));
	}

	public static boolean isXiaomiDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("XIAOMI")
				|| Build.BRAND.equalsIgnoreCase("XIAOMI")
				|| Build.BRAND.equalsIgnoreCase("REDMI");
	}

	public static boolean isMiuiDevice() {
		// Only the system property is consulted, not Build fields.
		String miuiVersion = getSystemProperty("ro.miui.ui.version.name", "");
		return !TextUtils.isEmpty(miuiVersion);
	}

	public static boolean isBlackSharkDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("BLACKSHARK")
				|| Build.BRAND.equalsIgnoreCase("BLACKSHARK");
	}

	public static boolean isOnePlusDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("ONEPLUS")
				|| Build.BRAND.equalsIgnoreCase("ONEPLUS");
	}

	public static boolean isSamsungDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")
				|| Build.BRAND.equalsIgnoreCase("SAMSUNG");
	}

	public static boolean isMeizuDevice() {
		// Also matches when the uppercased build display string contains the ROM marker.
		return Build.MANUFACTURER.equalsIgnoreCase("MEIZU")
				|| Build.BRAND.equalsIgnoreCase("MEIZU")
				|| Build.DISPLAY.toUpperCase().contains("FLYME");
	}

	public static boolean isLenovoDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("LENOVO")
				|| Build.BRAND.equalsIgnoreCase("LENOVO")
				|| Build.BRAND.equalsIgnoreCase("ZUK");
	}

	public static boolean isNubiaDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("NUBIA")
				|| Build.BRAND.equalsIgnoreCase("NUBIA");
	}

	public static boolean isAsusDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("ASUS")
				|| Build.BRAND.equalsIgnoreCase("ASUS");
	}

	public static boolean isMotorolaDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA")
				|| Build.BRAND.equalsIgnoreCase("MOTOROLA");
	}

	public static boolean isFreemeDevice() {
		// Relies only on the label property being non-empty.
		return !TextUtils.isEmpty(getSystemProperty("ro.build.freeme.label", ""));
	}

	/**
	 * Returns true when the named package is installed; the not-found exception, like any other
	 * failure, gives false.
	 */
	public static boolean isCoolpadInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.coolpad.deviceidsupport", 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isPrizeDevice() {
		// Compares the ODM manufacturer property case-insensitively; an unreadable property gives
		// "" and so false.
		return getSystemProperty("ro.odm.manufacturer", "").equalsIgnoreCase("PRIZE");
	}

	/**
	 * Codes without a case, 6 and 7 among them, come back unchanged, as does 0. For example -1004
	 * gives 41004, while -110 and 100 both give 40100.
	 */
	public static int mapNetworkError(int code) {
		int result = code;
		switch (code) {
			case -1010:
				result = 41010;
				break;
			case -1007:
				result = 41007;
				break;
			case -1004:
				result = 41004;
				break;
			case -110:
				result = 40100;
				break;
			case 6:
			case 7:
			default:
				break;
			case 0:
				result = 0;
				break;
			case 1:
				result = 40001;
				break;
			case 5:
				result = 30005;
				break;
			case 8:
				result = 30008;
				break;
			case 100:
				result = 40100;
				break;
			case 200:
				result = 40200;
				break;
			case 300:
				result = 40300;
				break;
			case 400:
				result = 40400;
				break;
			case 401:
				result = 40401;
				break;
			case 402:
				result = 40402;
				break;
			case 403:
				result = 40403;
		}

		return result;
	}

	/**
	 * Codes 100 to 104 map to 610 to 614 and 110, 111 and 113 map to 615 to 617; 0 gives 200; the
	 * listed 6xx and 7xx codes map to themselves. Any other code, for example 105, gives
	 * defaultStatus.
	 */
	public static int mapHttpStatus(int code, int defaultStatus) {
		int status = -1;
		switch (code) {
			case 0:
				status = 200;
				break;
			case 100:
				status = 610;
				break;
			case 101:
				status = 611;
				break;
			case 102:
				status = 612;
				break;
			case 103:
				status = 613;
				break;
			case 104:
				status = 614;
				break;
			case 110:
				status = 615;
				break;
			case 111:
				status = 616;
				break;
			case 113:
				status = 617;
				break;
			case 653:
				status = 653;
				break;
			case 700:
				status = 700;
				break;
			case 701:
				status = 701;
				break;
			case 702:
				status = 702;
				break;
			case 703:
				status = 703;
				break;
			case 704:
				status = 704;
				break;
			case 751:
				status = 751;
				break;
			case 752:
				status = 752;
				break;
			case 753:
				status = 753;
				break;
			case 754:
				status = 754;
				break;
			case 755:
				status = 755;
				break;
			case 756:
				status = 756;
				break;
			case 757:
				status = 757;
				break;
			case 758:
				status = 758;
				break;
			case 759:
				status = 759;
				break;
			case 760:
				status = 760;
				break;
			case 761:
				status = 761;
				break;
			case 762:
				status = 762;
				break;
			case 763:
				status = 763;
				break;
			case 764:
				status = 764;
				break;
			case 765:
				status = 765;
		}

		return status != -1 ? status : defaultStatus;
	}

	/**
	 * Codes from -16 to 6 map to fixed 2xxxx values, for example -4 gives 21001 and 0 gives 20006;
	 * any other code, such as 7, gives 691.
	 */
	public static int mapSocketError(int code) {
		int result = -1;
		switch (code) {
			case -16:
				result = 21014;
				break;
			case -15:
				result = 21012;
				break;
			case -14:
				result = 21006;
				break;
			case -13:
				result = 21005;
				break;
			case -12:
				result = 21002;
				break;
			case -11:
				result = 21004;
				break;
			case -10:
				result = 21016;
				break;
			case -9:
				result = 21010;
				break;
			case -8:
				result = 21011;
				break;
			case -7:
				result = 21008;
				break;
			case -6:
				result = 21003;
				break;
			case -5:
				result = 21009;
				break;
			case -4:
				result = 21001;
				break;
			case -3:
				result = 21015;
				break;
			case -2:
				result = 21007;
				break;
			case -1:
				result = 21013;
				break;
			case 0:
				result = 20006;
				break;
			case 1:
				result = 20002;
				break;
			case 2:
				result = 20003;
				break;
			case 3:
				result = 20007;
				break;
			case 4:
				result = 20001;
				break;
			case 5:
				result = 20004;
				break;
			case 6:
				result = 20005;
		}

		// All mapped values are positive, so this test only catches the unset -1 left by codes
		// without a case.
		return result >= 0 ? result : 691;
	}
}
