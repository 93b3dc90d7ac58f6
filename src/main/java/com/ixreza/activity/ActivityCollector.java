/*
 * Collects activity lifecycle timings for the agent and turns the tracker's recorded action chain
 * into the upload string. Each instance wraps an ActivityTracker created in its constructor.
 * start() and stop() switch that tracker's handler on and off and add or remove this collector as
 * a foreground listener, and each move to the background clears the tracker's chain. The static
 * record methods forward lifecycle callbacks to the shared tracker and keep a static count of
 * begun minus exited activities, which triggers the exit check when it falls back to zero.
 * buildActivityString() joins the chain, appends user actions and passes the result through
 * formatActivities() and then trimActivities().
 */
package com.ixreza.activity;

import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.core.AgentImpl;
import com.ixreza.core.AgentState;
import com.ixreza.core.BaseModule;
import com.ixreza.foreground.AppForegroundMonitor;
import com.ixreza.foreground.ForegroundListener;
import com.ixreza.logging.LogManager;
import com.ixreza.useraction.UserActionTracker;

import java.util.List;

public final class ActivityCollector extends BaseModule implements ForegroundListener {
    /**
     * Created by initInstance in the constructor; the instance methods use this field, while every
     * static method goes through ActivityTracker.getInstance() instead.
     */
    private ActivityTracker monitor;
    /**
     * Static, so all instances share it; it rises in beginActivity() and falls in recordExit(),
     * and reaching zero there counts as the last activity leaving.
     */
    private static int activityCount;
    /**
     * Only set through setLastResult(); nothing in this class fills it from the tracker.
     */
    private ActivityResultBean lastResult = null;

    public ActivityCollector(AgentContext context) {
        super(context);
        this.monitor = ActivityTracker.initInstance(context);
    }

    public final boolean start() {
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("Activity started... isCollectorStarted == " + enabled);
        }
        // Checking and setting enabled under the lock means repeated or concurrent start() calls
        // start the tracker's handler only once; the foreground listener below is still added on
        // every call.
        synchronized (this) {
            if (!enabled) {
                this.monitor.startHandler();
                enabled = true;
            }
        }
        AppForegroundMonitor.addForegroundListener(this);
        return true;
    }

    public final boolean stop() {
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("Activity stopped...");
        }
        // Unlike start(), this runs without the lock and clears enabled unconditionally, so a
        // later start() will start the handler again.
        AppForegroundMonitor.removeForegroundListener(this);
        if (this.monitor != null) {
            this.monitor.stopHandler();
        }
        enabled = false;
        return true;
    }

    @Override
    public final void onForeground() {
    }

    @Override
    public final void onBackground() {
        ActivityTracker.getInstance().clearChain();
    }

    /**
     * Reports the shared tracker's running state, not this instance's enabled flag.
     */
    public static boolean isCollecting() {
        return ActivityTracker.getInstance().isRunning();
    }

    public final ActivityResultBean getLastResult() {
        return this.lastResult;
    }

    public final void setLastResult(ActivityResultBean result) {
        this.lastResult = result;
    }

    public final List<ActivityResultBean> getActivityList() {
        return this.monitor.getActivityResults();
    }

    public final void clearActivities() {
        this.monitor.clearActivityResults();
    }

    /**
     * Builds a fresh bean on each call. A current record with a non-empty name is copied as is;
     * otherwise a default "Launcher" result is made with the current time as start, 0 as end and a
     * launch time derived from the tracker's timestamps.
     */
    public final ActivityResultBean getActivityResult(boolean updateEndTime) {
        ActivityResultBean result = new ActivityResultBean();
        ActivityTimes current = this.monitor.getCurrentRecord();
        String activityName = current.activityName;
        if ((activityName != null) && (activityName.length() > 0)) {
            result.mStartTimeUs = current.startTime;
            result.mEndTimeUs = current.endTime;
            result.mActivityName = current.activityName;
            result.mLaunchTimeUs = current.loadTimeUs;
        } else {
            this.logger.debug("Get ActivityInfo before initializing activity info, return default ActivityInfo.");
            result.mStartTimeUs = AgentConfig.currentTimeUs();
            result.mEndTimeUs = 0L;
            result.mActivityName = "Launcher";

            long launchTimeMs = 0L;
            // Picks the gap in ms: 0 when stop precedes resume; with no resume time, stop minus
            // background time, or else stop minus pause time, or 100 ms when neither is set;
            // otherwise stop minus resume. Example: resume 1200 and stop 1500 give 300 ms, stored
            // below as 300000 µs.
            if (this.monitor.getStopTimeMs() - this.monitor.getResumeTimeMs() < 0L) {
                launchTimeMs = 0L;
            } else if (this.monitor.getResumeTimeMs() == 0L) {
                if (this.monitor.getBackgroundTimeMs() == 0L) {
                    if (this.monitor.getPauseTimeMs() == 0L) {
                        launchTimeMs = 100L;
                    } else {
                        launchTimeMs = this.monitor.getStopTimeMs() - this.monitor.getPauseTimeMs();
                    }
                } else {
                    launchTimeMs = this.monitor.getStopTimeMs() - this.monitor.getBackgroundTimeMs();
                }
            } else {
                launchTimeMs = this.monitor.getStopTimeMs() - this.monitor.getResumeTimeMs();
            }
            // Converts ms to µs, so the 100 ms fallback becomes 100000.
            result.mLaunchTimeUs = (launchTimeMs * 1000L);
        }
        // Applied after both branches, so disabling launch time also zeroes values copied from the
        // current record.
        if (!AgentConfig.getInstance().isLaunchTimeEnabled()) {
            result.mLaunchTimeUs = 0L;
        }
        // Overrides the end time from either branch with the current time in µs.
        if (updateEndTime) {
            result.mEndTimeUs = AgentConfig.currentTimeUs();
        }
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.info(result.toString());
        }
        return result;
    }

    /**
     * These static forwarders use the shared tracker, so they work without a collector instance;
     * pushActivity() and recordActivity() reach the same onActivityResume call.
     */
    public static void pushActivity(String activityName) {
        ActivityTracker.getInstance().onActivityResume(activityName);
    }

    public static void recordPair(String activityName, String extra) {
        ActivityTracker.getInstance().onActivityReport(activityName, extra);
    }

    /**
     * Counts the activity before forwarding; recordExit() undoes the count, so each begin needs a
     * matching exit for the count to reach zero.
     */
    public static void beginActivity(String activityName) {
        activityCount += 1;
        ActivityTracker.getInstance().onActivityStart(activityName);
    }

    public static void recordActivity(String activityName) {
        ActivityTracker.getInstance().onActivityResume(activityName);
    }

    /**
     * Forwards to onActivityStart, the same tracker call as beginActivity(), but leaves
     * activityCount unchanged.
     */
    public static void finishActivity(String activityName) {
        ActivityTracker.getInstance().onActivityStart(activityName);
    }

    public static void markActivity(String activityName) {
        ActivityTracker.getInstance().onActivityPauseStart(activityName);
    }

    public static void recordStep(String activityName) {
        ActivityTracker.getInstance().onActivityEnd(activityName);
    }

    public static void recordEvent(String activityName) {
        ActivityTracker.getInstance().onActivityPause(activityName);
    }

    public static void recordLoad(String activityName) {
        ActivityTracker.getInstance().onActivityPauseEnd(activityName);
    }

    public static void recordView(String activityName) {
        ActivityTracker.getInstance().onActivityDisplay(activityName);
    }

    public static void recordCreate(String activityName) {
        ActivityTracker.getInstance().onActivityLaunchEnd(activityName);
    }

    public static void startUpload() {
        ActivityTracker.getInstance().markBackgroundTime();
    }

    public static void recordDestroy(String activityName) {
        ActivityTracker.getInstance().onActivityInteract(activityName);
    }

    public static void stopUpload() {
        ActivityTracker.getInstance().flushReports();
    }

    /**
     * The action event is forwarded first. The crash check runs only when this exit brings the
     * count to exactly zero, uploads are enabled, and the agent is an AgentContext in the STARTED
     * state. Example: two begins and then two exits fire on the second exit only, while an exit
     * with no begin takes the count to -1 and never fires.
     */
    public static void recordExit(String activityName) {
        ActivityTracker.getInstance().onActionEvent(activityName);
        activityCount -= 1;
        boolean noActivitiesLeft = activityCount == 0;
        if ((noActivitiesLeft) && (AgentConfig.getInstance().isUploadEnabled())) {
            AgentImpl impl = Agent.getImpl();
            if (((impl instanceof AgentContext)) && (((AgentContext) impl).getState().equals(AgentState.STARTED))) {
                LogManager.getLogger().info("exitUpload()");
                ActivityTracker.getInstance().triggerCrashCheck();
            }
        }
    }

    /**
     * Returns the tracker's activity start time in ms as is.
     */
    public static long getTotalTime() {
        return ActivityTracker.getInstance().getActivityStartTimeMs();
    }

    /**
     * Parses a String or unboxes a Long; any other type counts as 0. Non-positive results become
     * 1000000, so "-5" and a zero gap both yield 1000000 while "250" yields 250. A non-numeric
     * string throws NumberFormatException.
     */
    private static long parseTimeOrDefault(Object value) {
        long time = 0L;
        if ((value instanceof String)) {
            time = Long.parseLong((String) value);
        }
        if ((value instanceof Long)) {
            time = ((Long) value).longValue();
        }
        if (time <= 0L) {
            return 1000000L;
        }
        return time;
    }

    /**
     * Rewrites a ';'-separated chain entry by entry. "time" and "time@name" keep their form, with
     * the time passed through parseTimeOrDefault(); longer entries expand into one
     * "duration@name@step" entry per step.
     */
    private static String formatActivities(String chain) {
        if (chain == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        String[] entries = chain.split(";");
        if ((entries != null) && (entries.length > 0)) {
            for (String entry : entries) {
                String[] parts = entry.split("@");
                if (parts != null) {
                    if (parts.length == 1) {
                        builder.append(parseTimeOrDefault(parts[0]));
                        builder.append(";");
                    } else if (parts.length == 2) {
                        builder.append(parseTimeOrDefault(parts[0]));
                        builder.append("@");
                        builder.append(parts[1]);
                        builder.append(";");
                    } else {
                        // Skips "time@name@" (both values plus the two '@' characters) to reach
                        // the step list, which is split with the shared separator.
                        String rest = entry.substring((parts[0] + parts[1]).length() + 2);
                        String[] steps = rest.split(StringUtils.SEPARATOR_REGEX);
                        if (steps.length == 1) {
                            // A single step keeps only its name, dropping the trailing "(...)"
                            // part.
                            String stepName = rest.substring(0, rest.lastIndexOf("("));
                            builder.append(parseTimeOrDefault(parts[0]));
                            builder.append("@");
                            builder.append(parts[1]);
                            builder.append("@");
                            builder.append(stepName);
                            builder.append(";");
                        } else if (steps.length > 1) {
                            // Each step is "name(time)" with cumulative times. Its duration is the
                            // gap from the previous step, and the last step takes the entry total
                            // minus the earlier durations, so all durations add up to the total.
                            // Example: total 900 with steps a(100), b(300) and c(700) gives
                            // 100@name@a, 200@name@b and 600@name@c.
                            long elapsedSum = 0L;
                            long previousTime = 0L;
                            int index = 0;
                            for (; index < steps.length; index++) {
                                String step = steps[index];
                                int bracketIndex = step.lastIndexOf("(");
                                String stepName = step.substring(0, bracketIndex);
                                long stepTime = parseTimeOrDefault(step.substring(bracketIndex + 1, steps[index].length() - 1));
                                // A non-increasing time gives a non-positive gap, which
                                // parseTimeOrDefault() turns into 1000000 and which is then added
                                // to elapsedSum.
                                long duration = parseTimeOrDefault(Long.valueOf(stepTime - previousTime));
                                if (index == steps.length - 1) {
                                    duration = parseTimeOrDefault(Long.valueOf(Long.parseLong(parts[0]) - elapsedSum));
                                    builder.append(duration);
                                    builder.append("@");
                                    builder.append(parts[1]);
                                    builder.append("@");
                                    builder.append(stepName);
                                    builder.append(";");
                                } else {
                                    elapsedSum += duration;
                                    builder.append(duration);
                                    builder.append("@");
                                    builder.append(parts[1]);
                                    builder.append("@");
                                    builder.append(stepName);
                                    builder.append(";");
                                }
                                previousTime = stepTime;
                            }
                        }
                    }
                }
            }
            String result = builder.toString();
            // Drops the final ';'. If nothing was appended, the result is empty, and
            // trimActivities() returns "" for it.
            result = result.endsWith(";") ? result.substring(0, result.length() - 1) : "";
            return trimActivities(result);
        }
        return null;
    }

    /**
     * Keeps only the newest entries: with 5 entries and a maximum of 3, start is 2 and entries 2
     * to 4 remain. A maximum of 0 keeps every entry, and null or empty input returns "".
     */
    private static String trimActivities(String activities) {
        if ((activities == null) || (activities.length() <= 0)) {
            return "";
        }
        String[] entries = activities.split(";");

        if (entries.length > AgentConfig.getInstance().getMaxActivityCount()) {
            int start = entries.length - AgentConfig.getInstance().getMaxActivityCount();
            StringBuilder builder = new StringBuilder();
            if (AgentConfig.getInstance().getMaxActivityCount() == 0) {
                for (String entry : entries) {
                    builder.append(entry);
                    builder.append(";");
                }
            } else {
                for (int index = start; index < entries.length; index++) {
                    builder.append(entries[index]);
                    builder.append(";");
                }
            }
            activities = builder.toString();
            if (activities.endsWith(";")) {
                activities = activities.substring(0, activities.length() - 1);
            }
        }
        return activities;
    }

    /**
     * Static synchronized, so two builds run one after the other rather than interleaving their
     * edits of the chain.
     */
    public static synchronized String buildActivityString(long currentTime) {
        List<String> chain = ActivityTracker.getInstance().getActionChain();
        if ((chain == null) || (chain.size() <= 0)) {
            LogManager.getLogger().warn("No activities!");
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int lastIndex = chain.size() - 1;
        // The last element's leading start time is replaced by currentTime minus that time, and
        // the element is written back into the list: for "1000@Main" and currentTime 1750 it
        // becomes "750@Main".
        String chainString = (String) chain.get(lastIndex);
        int atIndex = chainString.indexOf("@");
        long elapsed = currentTime - Long.parseLong(chainString.substring(0, atIndex));
        chainString = elapsed + "@" + chainString.substring(atIndex + 1, chainString.length());
        chain.remove(lastIndex);
        chain.add(chainString);
        for (String el : chain) {
            if (builder.length() <= 0) {
                builder.append(el);
            } else {
                builder.append(";");
                builder.append(el);
            }
        }
        // The user action description is appended directly, with no ';' added here, before the
        // whole string is formatted.
        String userActions = UserActionTracker.getInstance().describeActions();
        if (userActions != null) {
            builder.append(userActions);
        }
        return formatActivities(builder.toString());
    }

    /** The activity monitor's page tracking is this module's handler: it records views while started. */
    public final boolean isEnabled() {
        return enabled;
    }

    public final ActivityCollector getActivityConfig() {
        return this;
    }

    /** The crash settings, which decide whether leaving the last activity sends the exit upload. */
    public final AgentConfig getCrashConfig() {
        return AgentConfig.getInstance();
    }

    /**
     * Same as start(), including adding the foreground listener again.
     */
    public final void startPageTracking() {
        start();
    }

    public final void stopPageTracking() {
        stop();
    }

    /** User actions are recorded while action tracking runs; stopping drops those not yet attached to a page. */
    public final void startActionTracking() {
        AgentConfig.getInstance().setUserActionEnabled(true);
    }

    public final void stopActionTracking() {
        AgentConfig.getInstance().setUserActionEnabled(false);
        UserActionTracker.getInstance().clearActions();
    }

    /** A page has ended: its data is queued for the next upload while interact data is collected. */
    public final void onActivityPaused() {
        // A null context is tolerated and simply skips the queueing.
        if (context != null && context.isInteractEnabled()) {
            context.getUploader().addUploadData(false, false);
        }
    }
}
