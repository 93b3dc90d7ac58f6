/*
 * Samples the main thread's frame rate through Choreographer callbacks and keeps one record for
 * each one-second window whose lost frames reach the configured threshold. Each doFrame measures
 * the gap since the previous frame, counts the frames beyond a 16.6 ms period, closes a window
 * each second, and re-posts itself while listening is set. startListening and stopListening switch
 * the cycle on and off, and LagMonitor drains lagRecords. Frame state and the queue are guarded by
 * the queue's monitor.
 */
package com.ixreza.fps;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.ixreza.core.AgentConfig;
import com.ixreza.logging.LogManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class FrameRateSampler implements Choreographer.FrameCallback
{
    /**
     * One frame period at 60 Hz, in milliseconds; a gap is divided by it to count skipped frames.
     */
    private static final float MAX_FRAME_PERIOD = 16.6F;

    private long lastFrameNanos = 0L;
    private long currentFrameNanos = 0L;
    private long windowStartMs = 0L;
    private long currentMs = 0L;
    private int lagFrameCount = 0;
    private boolean listening;
    /**
     * Lag windows in time order; each record holds the window start in microseconds and the number
     * of frames out of 60 that the window did show.
     */
    Queue<LagRecord> lagRecords = null;

    // Used by the singleton holder to create the instance
    FrameRateSampler(byte marker)
    {
        this();
    }

    private FrameRateSampler()
    {
        this.lagRecords = new ConcurrentLinkedQueue<LagRecord>();
    }

    static FrameRateSampler getInstance() {
        return FrameRateSamplerHolder.INSTANCE;
    }

    public final void doFrame(long frameTimeNanos)
    {
        try
        {
            synchronized (this.lagRecords)
            {
                // A zero previous time means the cycle is new, so this frame only seeds the gap
                // and the window start.
                if (this.lastFrameNanos == 0L)
                {
                    this.lastFrameNanos = frameTimeNanos;
                    this.windowStartMs = AgentConfig.currentTimeMs();
                }
                else
                {
                    this.currentMs = AgentConfig.currentTimeMs();
                    this.currentFrameNanos = frameTimeNanos;
                    long timeSpan = this.currentMs - this.windowStartMs;
                    // The gap between two vsync times, truncated to whole milliseconds.
                    long frameSpan = TimeUnit.MILLISECONDS.convert(this.currentFrameNanos - this.lastFrameNanos, TimeUnit.NANOSECONDS);
                    if (timeSpan < 1000L)
                    {
                        if (frameSpan > MAX_FRAME_PERIOD) {
                            // For example, a 50 ms gap adds 50/16.6, truncated to 3 lost frames,
                            // while a 16 ms gap adds none.
                            this.lagFrameCount += (int)(frameSpan / MAX_FRAME_PERIOD);
                        }
                    }
                    else
                    {
                        // The window closed before this frame, so the overshoot past 1000 ms is
                        // cut from the gap and frames past the window's end are not charged to it;
                        // the next window starts exactly 1000 ms after this one.
                        long deltaDiff = timeSpan - 1000L;
                        long newFrameSpan = frameSpan - deltaDiff;
                        if (newFrameSpan > MAX_FRAME_PERIOD) {
                            this.lagFrameCount += (int)(newFrameSpan / MAX_FRAME_PERIOD);
                        }
                        long closedWindowStartMs = this.windowStartMs;
                        this.windowStartMs = (this.currentMs - deltaDiff);
                        // For example, a threshold of 40 reports windows with 20 or more lost
                        // frames: 25 lost frames give a record of 35, and the cap at 60 keeps the
                        // record from going negative.
                        if (this.lagFrameCount >= 60 - AgentConfig.getInstance().getLagFpsThreshold())
                        {
                            if (this.lagFrameCount >= 60) {
                                this.lagFrameCount = 60;
                            }
                            LagRecord lagRecord = new LagRecord(1000L * closedWindowStartMs, 60 - this.lagFrameCount);
                            this.lagRecords.add(lagRecord);
                        }
                        this.lagFrameCount = 0;
                    }
                    this.lastFrameNanos = this.currentFrameNanos;
                }
                if (this.listening) {
                    // A Choreographer callback fires once, so each frame must re-post to see the
                    // next one.
                    Choreographer.getInstance().postFrameCallback(FrameRateSamplerHolder.INSTANCE);
                } else {
                    // Once listening stops, the next start reseeds instead of measuring a gap
                    // across the pause.
                    this.lastFrameNanos = 0L;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final boolean startListening()
    {
        // Frames are counted on the main thread's Choreographer, whichever thread starts sampling.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Choreographer.getInstance().postFrameCallback(FrameRateSamplerHolder.INSTANCE);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Set before the posted runnable runs, so the first doFrame already sees it and re-posts.
        this.listening = true;
        return true;
    }

    public final boolean stopListening()
    {
        try
        {
            synchronized (this.lagRecords)
            {
                Choreographer.getInstance().removeFrameCallback(FrameRateSamplerHolder.INSTANCE);
                // The removed callback never runs the reset in doFrame, so the next start reseeds here.
                this.lastFrameNanos = 0L;
            }
        }
        catch (Throwable e)
        {
            LogManager.getLogger().error("stop fps listening error", e);
            return false;
        }
        this.listening = false;
        return true;
    }
}
