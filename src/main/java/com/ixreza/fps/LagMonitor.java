/*
 * Runs the frame-rate sampler as an agent module and picks the worst lag window inside an
 * activity. start and stop turn sampling on and off and register for foreground changes, so
 * sampling pauses in the background and resumes in the foreground while fps lag is enabled.
 * getLagResults consumes the sampler's queue up to the activity's end.
 */
package com.ixreza.fps;

import android.os.Build;

import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.comm.data.LagResultBean;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.core.BaseModule;
import com.ixreza.foreground.AppForegroundMonitor;
import com.ixreza.foreground.ForegroundListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class LagMonitor extends BaseModule implements ForegroundListener {
    private Comparator<LagResultBean> comparator = new FrameCountComparator(this);

    public LagMonitor(AgentContext agentContext) {
        super(agentContext);
    }

    @Override
    public final boolean start() {
        return startMonitoring();
    }

    @Override
    public final boolean stop() {
        return stopMonitoring();
    }

    public final boolean startMonitoring() {
        if (AgentConfig.getInstance().logEnabled.get()) logger.info("FpsLag started...");
        // Choreographer frame callbacks need Jelly Bean or later, so older devices report failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            FrameRateSampler.getInstance().startListening();
            AppForegroundMonitor.addForegroundListener(this);
            return true;
        } else {
            return false;
        }
    }

    public final boolean stopMonitoring() {
        if (AgentConfig.getInstance().logEnabled.get()) logger.info("FpsLag stopped...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AppForegroundMonitor.removeForegroundListener(this);
            return FrameRateSampler.getInstance().stopListening();
        } else {
            return false;
        }
    }

    public final List<LagResultBean> getLagResults(ActivityResultBean activityResultBean) {
        List<LagResultBean> lagResultBeans = new ArrayList();
        // The size taken up front bounds the loop, so records the sampler adds meanwhile are left
        // for later.
        int size = FrameRateSampler.getInstance().lagRecords.size();

        while (size > 0 && !FrameRateSampler.getInstance().lagRecords.isEmpty()) {
            LagRecord lagRecord = FrameRateSampler.getInstance().lagRecords.peek();
            // Windows before the activity start are polled and lost; the queue is in time order,
            // so the first window after the activity's end stops the loop and stays queued for the
            // next activity.
            if (activityResultBean.mStartTimeUs <= lagRecord.startTimeUs) {
                if (lagRecord.startTimeUs > activityResultBean.mEndTimeUs) {
                    break;
                }

                LagResultBean lagResultBean = new LagResultBean();
                lagResultBean.mFrameCount = lagRecord.frameCount;
                // The record's start is added to the time base's start, converted from
                // milliseconds to microseconds.
                lagResultBean.mStartTime = context.getTimeBase().getStartTimeMs() * 1000L + lagRecord.startTimeUs;
                if (lagResultBean.mFrameCount > 0 && lagResultBean.mStartTime > 0L) {
                    lagResultBeans.add(lagResultBean);
                }
            }

            FrameRateSampler.getInstance().lagRecords.poll();
            --size;
        }

        // Only the window with the fewest shown frames, the worst lag, is kept.
        if (lagResultBeans.size() > 0) {
            Collections.sort(lagResultBeans, comparator);
            LagResultBean lagResultBean = lagResultBeans.get(0);
            lagResultBeans.clear();
            lagResultBeans.add(lagResultBean);
        }

        return lagResultBeans;
    }

    @Override
    public final void onForeground() {
        if (AgentConfig.getInstance().isFpsLagEnabled()) {
            startMonitoring();
        }
    }

    @Override
    public final void onBackground() {
        if (AgentConfig.getInstance().isFpsLagEnabled()) {
            // Only the sampler stops; the listener stays registered so onForeground can restart
            // it.
            FrameRateSampler.getInstance().stopListening();
        }
    }
}
