/*
 * Decides whether the app is in the foreground from the name of the last visible activity and
 * tells listeners of changes on the main thread. Visibility events set or clear a weak reference
 * to that name, and updateForegroundState derives currentState from it. On a change it queues a
 * message on StateHandler; only when that message is handled does notifyStateChange set
 * reportedState, record a ForegroundStageBean and call listeners. Going to the background is held
 * back 30 seconds unless it came from screen off or UI-hidden trimming, and a second change while
 * a message is queued cancels the first. A separate count of started activities gives the
 * background duration.
 */
package com.ixreza.foreground;

import android.os.Looper;

import com.ixreza.agent.android.comm.data.ForegroundStageBean;
import com.ixreza.core.AgentConfig;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;
import com.ixreza.useraction.UserActionTracker;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class AppStateMonitor {
    private static final class InstanceHolder {
        public static final AppStateMonitor instance = new AppStateMonitor();
    }

    static final String TAG = "c";
    static final Logger logger = LogManager.getLogger();

    /*
     * 当前可见的 Activity 名称
     */
    private Reference<String> activityName;
    /*
     * 当前应用前台状态
     */
    ForegroundState currentState = ForegroundState.IN_FOREGROUND;
    /*
     * 已报告应用前台状态
     */
    ForegroundState reportedState = ForegroundState.IN_FOREGROUND;
    /*
     * 前台状态改变监听器
     */
    List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();
    /*
     * 已启动未停止的 Activity 计数
     */
    private long activeCount = 0;
    /**
     * Time in milliseconds when the active count last dropped to zero; 0 means no such time is
     * current.
     */
    private long stoppedAtMs = 0;

    private StateHandler stateHandler;

    private AppStateMonitor() {
        // Messages go to the main looper, so listener callbacks run on the main thread whichever
        // thread reported the event.
        stateHandler = new StateHandler(this, Looper.getMainLooper());
        LogManager.getLogger().info("Application state monitor has started");
    }

    static AppStateMonitor getInstance() {
        return InstanceHolder.instance;
    }

    public final void onActivityStarted(String activityName) {
        // The unlock signal shows the app but is no started activity, so it is not counted.
        if (!"ACTION_USER_PRESENT".equals(activityName)) {
            activeCount++;
        }

        // 计数从 0 变为 1 时清除停止时间
        if (activeCount == 1) {
            stoppedAtMs = 0;
        }

        if (this.activityName != null) {
            this.activityName.clear();
        }
        this.activityName = new WeakReference<String>(activityName);

        // Passes delay as true, but becoming visible never takes the delayed branch, since that
        // branch is only for leaving the foreground.
        updateForegroundState(true);
    }

    public final void onActivityNotVisible(String activityName) {
        if (null == activityName) {
            return;
        }
        logger.info("onActivityNotVisible activity:" + activityName);
        boolean delay = true;
        // These system signals mean the whole UI is hidden, so the current name is dropped
        // whatever it is and the change is sent at once.
        if (activityName.equals("ACTION_SCREEN_OFF") || activityName.equals("TRIM_MEMORY_UI_HIDDEN")) {
            delay = false;
            if (this.activityName != null) {
                this.activityName.clear();
                this.activityName = null;
            }
        } else if (this.activityName != null && (activityName.equals(this.activityName.get())
                || "ACTION_USER_PRESENT".equals(this.activityName.get()))) {
            // The unlock signal stands for the activity that was visible then, so that one hiding
            // clears it too.
            this.activityName.clear();
            this.activityName = null;
        }

        // A name that is neither the current one nor replacing the unlock signal leaves the
        // reference in place, so the state stays foreground and nothing is sent.
        updateForegroundState(delay);
    }

    public final Boolean isInForeground() {
        return reportedState == ForegroundState.IN_FOREGROUND;
    }

    /**
     * 根据当前 Activity 更新前台状态，状态变化时发送通知消息。
     */
    private boolean updateForegroundState(boolean delay) {
        ForegroundState oldState = currentState;

        currentState = (activityName != null && activityName.get() != null)
                ? ForegroundState.IN_FOREGROUND : ForegroundState.NOT_IN_FOREGROUND;

        if (currentState != oldState) {
            // Example: activity A hides and a background message is queued for 30 seconds; if B
            // becomes visible 2 seconds later, the state flips back, this branch removes the
            // queued message, and listeners hear nothing.
            if (stateHandler.hasMessages(StateHandler.APP_STATUS_CHANGED_FLAG)) {
                // 验证失败：抛弃尚未发送的前台状态改变通知
                logger.debug(TAG + " Validation Failed: Throwing out app foreground state change notification");
                stateHandler.removeMessages(StateHandler.APP_STATUS_CHANGED_FLAG);
            } else if (currentState != ForegroundState.IN_FOREGROUND && delay) {
                // 延迟发送到后台通知
                stateHandler.sendEmptyMessageDelayed(StateHandler.APP_STATUS_CHANGED_FLAG, 30 * 1000);
            } else {
                stateHandler.sendEmptyMessage(StateHandler.APP_STATUS_CHANGED_FLAG);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * 添加监听器，用以检测前台状态转换。
     * @param listener
     */
    public final void addListener(ForegroundListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * 移除监听器，用以检测前台状态转换。
     */
    public final void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    public final void onActivityStopped() {
        activeCount--;

        if (activeCount == 0) {
            stoppedAtMs = System.currentTimeMillis();
        }
    }

    public final long getBackgroundDurationMs() {
        if (stoppedAtMs == 0) {
            return 0;
        }

        return System.currentTimeMillis() - stoppedAtMs;
    }

    /**
     * 状态改变方法
     */
    static void notifyStateChange(AppStateMonitor appMonitor, ForegroundState newState) {
        synchronized (appMonitor.listeners) {
            boolean toForeground = newState.equals(ForegroundState.IN_FOREGROUND);

            ForegroundStageBean fsb = new ForegroundStageBean();
            // The timestamp is written in microseconds: milliseconds times 1000.
            fsb.mTimestamp = System.currentTimeMillis() * 1000;
            if (toForeground) {
                logger.info("Application appears to have gone to the foreground");
                UserActionTracker.getInstance().onCustomAction("Application appears to have gone to the foreground");
                fsb.mType = 2;
                appMonitor.reportedState = ForegroundState.IN_FOREGROUND;
            } else {
                logger.info("Application appears to have gone to the background");
                UserActionTracker.getInstance().onCustomAction("Application appears to have gone to the background");
                fsb.mType = 3;
                appMonitor.reportedState = ForegroundState.NOT_IN_FOREGROUND;
                // On going to the background the agent is marked as resumed from the background,
                // and an upload is flagged pending when tracing or reporting is enabled.
                AgentConfig.resumedFromBackground = true;
                if (AgentConfig.getInstance().isTraceEnabled()
                        || AgentConfig.getInstance().isReportEnabled()) {
                    AgentConfig.backgroundUploadPending = true;
                }
            }

            UserActionTracker.getInstance().addForegroundStage(fsb);

            // 通知所有监听器
            for (ForegroundListener listener : appMonitor.listeners) {
                if (toForeground) {
                    listener.onForeground();
                } else {
                    listener.onBackground();
                }
            }
        }
    }
}
