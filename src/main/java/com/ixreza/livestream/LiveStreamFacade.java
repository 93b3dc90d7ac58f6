/*
 * Routes player and reporter callbacks to two tracker singletons and drains the tracked streams
 * into beans for upload. The constructor chooses the tracker held in the field by
 * AgentFlags.enabled: either the MediaStreamMonitor singleton, configured with the context when it
 * is non-null, or the result of JsonStreamMonitor.configure. The static methods act on the
 * singletons directly, not on the field, and several MediaStreamMonitor calls run only while the
 * flag is set. startTracking and stopTracking start or stop the chosen tracker, and collectStreams
 * reads that tracker's shared queue, lists and maps.
 */
package com.ixreza.livestream;

import android.os.Message;

import com.ixreza.agent.android.comm.data.LiveStreamBean;
import com.ixreza.agent.android.comm.data.LiveStreamRealTimeDataBean;
import com.ixreza.agent.android.util.AgentFlags;
import com.ixreza.core.AgentContext;
import com.ixreza.core.BaseModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Entry point of the livestream monitoring: forwards events to the trackers
 * and collects the finished streams.
 */
public final class LiveStreamFacade extends BaseModule {
    /**
     * Tracker chosen by the constructor; every instance method checks it for null before use.
     */
    private LiveStreamTracker tracker;

    public LiveStreamFacade(AgentContext context) {
        super(context);
        if (AgentFlags.enabled) {
            if (context != null) {
                // Skipped for a null context, so the singleton keeps any config it already had; if
                // none was ever set, hasLowFps finds no low-frame-rate samples.
                MediaStreamMonitor.getInstance().setConfig(context);
            }
            tracker = MediaStreamMonitor.getInstance();
        } else {
            tracker = JsonStreamMonitor.configure(context);
        }
    }

    /**
     * Posts message 3 rather than starting directly, so the stream begins on the monitor's looper
     * thread; nothing is posted before the monitor's start() has created its handler.
     */
    public static void startStream(String url) {
        MediaStreamMonitor.getInstance().postStartStream(url);
    }

    /**
     * Producer event codes: 7 starts a stream from url, 3 ends it, and 5, 6 and 8 record a sample,
     * with 8 keeping the stream alive; any other code is ignored.
     */
    public static void handleEvent(int event_type, String url) {
        MediaStreamMonitor.getInstance().dispatchEvent(event_type, url);
    }

    /**
     * Message codes follow processMessage: 2 ends the consumer stream, 9 takes a bitrate from
     * arg1, and 200 and 400 stamp the stream's begin time.
     */
    public static void handleMessage(Message msg) {
        MediaStreamMonitor.getInstance().processMessage(msg);
    }

    /**
     * Closes the consumer stream under the current id before remembering the new URL's stream
     * name.
     */
    public static void prepareStream(String url) {
        MediaStreamMonitor.getInstance().prepareStream(url);
    }

    public static void startPlay() {
        MediaStreamMonitor.getInstance().markPlaying();
    }

    /**
     * Ends the consumer stream under the monitor's current stream id, only while the flag is set.
     */
    public static void stopLive(String url) {
        if (AgentFlags.enabled) {
            MediaStreamMonitor.getInstance().stopStream();
        }
    }

    public static void playStream(String stream_id) {
        if (AgentFlags.enabled) {
            MediaStreamMonitor.getInstance().playStream(stream_id);
        }
    }

    /**
     * Stamps the begin time of the current consumer stream unless one is already set.
     */
    public static void markStreamBegin(String stream_id, int ts, int topts) {
        if (AgentFlags.enabled) {
            MediaStreamMonitor.getInstance().markStreamBegin();
        }
    }

    /**
     * Adds one consumer sample and then ends the stream, so the sample is queued with it at once.
     */
    public static void recordPlayFrame(int topts, int beginflag) {
        MediaStreamMonitor.getInstance().recordPlayFrame(topts);
    }

    public static void recordErrorFrame(int topts, int errcode) {
        MediaStreamMonitor.getInstance().recordErrorFrame(topts, errcode);
    }

    /**
     * Only the latency in milliseconds is kept; every later sample from the monitor carries it.
     */
    public static void setLatency(int ts, int tts, int tick, int lantencyms) {
        MediaStreamMonitor.getInstance().setLatency(lantencyms);
    }

    public static void cancelPlayTicks() {
        if (AgentFlags.enabled) {
            MediaStreamMonitor.getInstance().cancelPlayTicks();
        }
    }

    /**
     * Queues a consumer beat one second ahead, only while a stream is playing.
     */
    public static void scheduleTick() {
        MediaStreamMonitor.getInstance().scheduleTick();
    }

    /**
     * The sample is filed under the streamid argument, not under the monitor's current stream id.
     */
    public static void recordPlayStats(int accummediatime, String streamid, int vfps, int vbitrate) {
        if (AgentFlags.enabled) {
            MediaStreamMonitor.getInstance().recordPlayStats(accummediatime, streamid, vfps, vbitrate);
        }
    }

    /**
     * The reporter methods from here on act on the JsonStreamMonitor singleton whatever the flag,
     * independent of the tracker the constructor chose.
     */
    public static void reportSummary(JSONObject summaryJson) {
        JsonStreamMonitor.getInstance().postStartMessage(summaryJson);
    }

    public static void reportDetail(JSONObject detailJson) {
        JsonStreamMonitor.getInstance().handleCommand(detailJson);
    }

    public static void reportErrorCount(int count, String details) {
        JsonStreamMonitor.getInstance().reportStat(count);
    }
    
    public static void reportStatusCode(int code, String device) {
        JsonStreamMonitor.getInstance().reportStat(code);
    }
    
    public static void resetReporter(int ts) {
        JsonStreamMonitor.getInstance();
        JsonStreamMonitor.noOp();
    }
    
    public static void clearReporter(int ts) {
        JsonStreamMonitor.getInstance();
        JsonStreamMonitor.noOp();
    }
    
    public static void reportState(int ts) {
        JsonStreamMonitor.getInstance().removeStream(ts);
    }
    
    public static void reportTimings(int durationms, String details, int bytes, int code) {
        JsonStreamMonitor.getInstance().updateStats(durationms, bytes, code);
    }
    
    public static void reportDetails(int playerState, String details, int topts, int errcode) {
        JsonStreamMonitor.getInstance().updateStreamStatus(playerState, details, topts, errcode);
    }
    
    public static void setReportEnabled(boolean enabled) {
        JsonStreamMonitor.getInstance().requestReport(enabled);
    }
    
    public static void reportLatency(int ts, int tts, int tick, int valuems) {
        JsonStreamMonitor.getInstance().setLatency(valuems);
    }
    
    public static void resetLatency() {
        JsonStreamMonitor.getInstance().reportStreamError(-1);
    }
    
    @Override
    public final boolean startTracking() {
        if (tracker != null) {
            tracker.start();
        }
        return true;
    }

    @Override
    public final boolean stopTracking() {
        if (tracker != null) {
            tracker.stop();
        }
        return true;
    }

    /**
     * Gathers, in order, the queued finished streams, a snapshot of the open producer stream and
     * one open consumer stream; synchronized so concurrent calls on this facade do not interleave
     * their draining.
     */
    public final synchronized List<LiveStreamBean> collectStreams() {
        if (tracker != null) {
            List<LiveStreamBean> beans = new ArrayList<>();
            // Polling removes each bean, so a finished stream is returned by one call only.
            Queue<LiveStreamBean> pendingStreams = tracker.pendingBeans;
            while (!pendingStreams.isEmpty()) {
                beans.add(pendingStreams.poll());
            }
            // The producer stream stays open: only a copy is returned, and the samples taken since
            // the last call are moved into it and cleared from the live list.
            LiveStreamBean current = tracker.currentStream;
            if (current != null) {
                LiveStreamBean copyBean = LiveStreamTracker.copyStreamBean(current);
                List<LiveStreamRealTimeDataBean> currentData = tracker.realTimeData;
                // With no new samples, the producer stream is left out of this batch.
                if (!currentData.isEmpty()) {
                    List<LiveStreamRealTimeDataBean> realTimeDataBeans = LiveStreamTracker.copyAndClearRealTimeData(currentData);
                    copyBean.mLiveStreamRealTimeDataCount = realTimeDataBeans.size();
                    copyBean.mLiveStreamRealTimeDataArray = realTimeDataBeans;
                    beans.add(copyBean);
                }
            }

            // Consumer streams also stay open; a copy gets the lag totals and the samples taken
            // since the last call.
            Map<String, LiveStreamBean> streamBeans = tracker.streamBeans;
            Map<String, List<LiveStreamRealTimeDataBean>> currentStreams = tracker.realTimeDataMap;
            if (streamBeans != null && !streamBeans.isEmpty()) {
                Iterator<Map.Entry<String, LiveStreamBean>> iterator = streamBeans.entrySet().iterator();
                // One entry per call: the first one the map's iterator yields.
                if (iterator.hasNext()) {
                    Map.Entry<String, LiveStreamBean> entry = iterator.next();
                    LiveStreamBean copyBean = LiveStreamTracker.copyStreamBean(entry.getValue());
                    copyBean.mTotalLagTime = tracker.getTotalLagTime(entry.getKey());
                    copyBean.mLagTimeArray = tracker.getLagTimes(entry.getKey());
                    if (currentStreams != null && !currentStreams.isEmpty()) {
                        // Null for a stream without samples; copyAndClearRealTimeData then returns
                        // an empty list and the stream is not added.
                        List<LiveStreamRealTimeDataBean> currentData = currentStreams.get(entry.getKey());
                        List<LiveStreamRealTimeDataBean> realTimeDataBeans = LiveStreamTracker.copyAndClearRealTimeData(currentData);
                        if (realTimeDataBeans.size() > 0) {
                            // A stream with any low-FPS or error sample keeps every sample;
                            // otherwise the samples become one averaged entry while the count
                            // still records how many were taken, e.g. five samples give a count of
                            // 5 and one entry.
                            if (tracker.hasLowFps(realTimeDataBeans) || LiveStreamTracker.hasErrors(realTimeDataBeans)) {
                                copyBean.mLiveStreamRealTimeDataCount = realTimeDataBeans.size();
                                copyBean.mLiveStreamRealTimeDataArray = realTimeDataBeans;
                                beans.add(copyBean);
                            } else {
                                copyBean.mLiveStreamRealTimeDataCount = realTimeDataBeans.size();
                                copyBean.mLiveStreamRealTimeDataArray = LiveStreamTracker.averageRealTimeData(realTimeDataBeans);
                                beans.add(copyBean);
                            }
                        }
                    }
                }
            }
            return beans;
        }
        // Null, not an empty list, when no tracker was chosen.
        return null;
    }

    /**
     * Drops the lag spans of every stream, locking the map as getTotalLagTime and getLagTimes do.
     */
    public final void clearLagTimes() {
        if (tracker != null && tracker.lagTimeMap != null && !tracker.lagTimeMap.isEmpty()) {
            synchronized (tracker.lagTimeMap) {
                tracker.lagTimeMap.clear();
            }
        }
    }
}
