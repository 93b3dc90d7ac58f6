/*
 * Holds the per-stream state that trackers fill and turns it into finished LiveStreamBean records.
 * One producer stream lives in currentStream with its samples in realTimeData; consumer streams
 * are keyed by stream id in streamBeans, with samples in realTimeDataMap and lag spans in
 * lagTimeMap. beginStream opens a stream, subclasses add samples, and finishCurrentStream or
 * finishStream put a copy of the stream, with its samples moved out of the live lists, on
 * pendingBeans for the facade to drain. The copy and average helpers keep queued beans detached
 * from lists that are still being written.
 */
package com.ixreza.livestream;

import android.os.Handler;

import com.ixreza.agent.android.comm.data.LiveLagTimeBean;
import com.ixreza.agent.android.comm.data.LiveStreamBean;
import com.ixreza.agent.android.comm.data.LiveStreamRealTimeDataBean;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base class for live stream trackers: keeps the stream beans, their real-time
 * samples and lag times, and queues finished streams for collection.
 */
public abstract class LiveStreamTracker {
    /**
     * Source of the low-FPS threshold; null until setConfig runs.
     */
    private AgentContext config;

    /**
     * Consumer samples by stream id; each list is synchronized and is emptied whenever it is
     * copied or averaged.
     */
    final ConcurrentHashMap<String, List<LiveStreamRealTimeDataBean>> realTimeDataMap = new ConcurrentHashMap<>();

    /**
     * Open consumer streams by stream id; finishStream removes an entry once its record is
     * handled.
     */
    final ConcurrentHashMap<String, LiveStreamBean> streamBeans = new ConcurrentHashMap<>();

    /**
     * Lag spans by stream id, read under the map's own lock by getTotalLagTime and getLagTimes.
     */
    final ConcurrentHashMap<String, List<LiveLagTimeBean>> lagTimeMap = new ConcurrentHashMap<>();

    /**
     * Samples of the single producer stream; the synchronized list lets adds and copy-and-clear
     * lock the same object.
     */
    List<LiveStreamRealTimeDataBean> realTimeData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());

    /**
     * Open producer stream; null until the first producer start, after which finishCurrentStream
     * replaces it with an empty bean rather than null.
     */
    LiveStreamBean currentStream;

    /**
     * Finished stream records waiting for collectStreams; a concurrent queue, so offers and polls
     * need no extra locking.
     */
    Queue<LiveStreamBean> pendingBeans = new ConcurrentLinkedQueue<>();

    public final void setConfig(AgentContext config) {
        this.config = config;
    }

    public abstract void start();

    public abstract void stop();

    /**
     * Removes pending messages with one code; does nothing for a null handler, as before start()
     * or after stop().
     */
    static void cancelMessage(Handler handler, int message) {
        if (handler != null && handler.hasMessages(message)) {
            try {
                handler.removeMessages(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the part before the first '?', e.g. s/app/live1?k=v gives s/app/live1; a URL starting
     * with '?' has an empty first part and is returned whole, and empty input gives an empty
     * string.
     */
    static String stripUrlQuery(String playUrl) {
        String pureUrl = "";
        if (!StringUtils.isEmpty(playUrl)) {
            try {
                String[] temps = playUrl.split("\\?");
                if (temps.length > 0 && !StringUtils.isEmpty(temps[0])) {
                    pureUrl = temps[0];
                } else {
                    pureUrl = playUrl;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pureUrl;
    }

    static String extractStreamName(String playUrl) {
        String streamName = "";
        if (!StringUtils.isEmpty(playUrl)) {
            if (playUrl.startsWith("rtmp://")) {
                streamName = playUrl.substring(playUrl.lastIndexOf("/") + 1);
            } else {
                streamName = playUrl;
            }
        }
        return streamName;
    }

    /**
     * User type 1 opens the producer stream in currentStream with its prepare time set to now;
     * type 2 adds a consumer stream to streamBeans, replacing any bean with the same id and
     * leaving prepare time 0 for the caller; other types do nothing. For type 2 the streamId must
     * be non-null because ConcurrentHashMap rejects null keys.
     */
    final void beginStream(String url, String streamId, String liveId, int userType) {
        LiveStreamBean stream;
        switch (userType) {
            case 1: // producer
                currentStream = new LiveStreamBean();
                stream = currentStream;
                stream.mStreamId = streamId;
                stream.mLiveId = liveId;
                stream.mUrl      = url;
                stream.mUserType = 1;
                stream.mMeadiaType = 1;
                stream.mPrepareTime = System.currentTimeMillis();
                stream.mBeginTime = 0L;
                stream.mEndTime = 0L;
                break;
            case 2: // consumer
                stream = new LiveStreamBean();
                stream.mStreamId = streamId;
                stream.mLiveId = liveId;
                stream.mUrl      = url;
                stream.mUserType = 2;
                stream.mMeadiaType = 1;
                stream.mPrepareTime = 0L;
                stream.mBeginTime = 0L;
                stream.mEndTime = 0L;
                streamBeans.put(streamId, stream);
        }
    }

    /**
     * Queues a copy of the producer stream only if it has samples, moving them into the copy;
     * currentStream then becomes a fresh empty bean either way, not null, so later null checks
     * still find a stream.
     */
    final void finishCurrentStream() {
        LiveStreamBean current = currentStream;
        if (current != null) {
            LiveStreamBean copyBean = copyStreamBean(current);
            if (copyBean != null && realTimeData.size() > 0) {
                copyBean.mLiveStreamRealTimeDataCount = realTimeData.size();
                copyBean.mLiveStreamRealTimeDataArray = copyAndClearRealTimeData(realTimeData);
                pendingBeans.offer(copyBean);
            }
            currentStream = new LiveStreamBean();
        }
    }

    /**
     * Closes one consumer stream, locking streamBeans, then realTimeDataMap, then the sample list,
     * and queues a copy only if there are samples. The bean and its sample list are removed even
     * when nothing is queued, and an unknown id returns with no change.
     */
    final void finishStream(String streamId) {
        synchronized (streamBeans) {
            LiveStreamBean streamBean = streamBeans.get(streamId);
            if (streamBean == null) {
                return;
            }
            LiveStreamBean copyBean = copyStreamBean(streamBean);
            synchronized (realTimeDataMap) {
                if (copyBean != null && realTimeDataMap.containsKey(streamId)) {
                    List<LiveStreamRealTimeDataBean> realTimeDataBeans = realTimeDataMap.get(streamId);
                    if (realTimeDataBeans != null && realTimeDataBeans.size() > 0) {
                        synchronized (realTimeDataBeans) {
                            if (hasLowFps(realTimeDataBeans) || hasErrors(realTimeDataBeans)) {
                                // keep all data points for any stream that has problems
                                copyBean.mLiveStreamRealTimeDataCount = realTimeDataBeans.size();
                                copyBean.mLiveStreamRealTimeDataArray = copyAndClearRealTimeData(realTimeDataBeans);
                                pendingBeans.offer(copyBean);
                            } else {
                                // A healthy stream is reduced to one averaged sample, while the
                                // count keeps the number taken.
                                copyBean.mLiveStreamRealTimeDataCount = realTimeDataBeans.size();
                                copyBean.mLiveStreamRealTimeDataArray = averageRealTimeData(realTimeDataBeans);
                                pendingBeans.offer(copyBean);
                            }
                        }
                    }
                    realTimeDataMap.remove(streamId);
                }
            }
            streamBeans.remove(streamId);
        }
    }

    /**
     * True as soon as one sample's FPS is at or below the configured threshold, e.g. 15 counts as
     * low with a threshold of 15; always false while config is null.
     */
    final boolean hasLowFps(List<LiveStreamRealTimeDataBean> realTimeDataBeans) {
        for (LiveStreamRealTimeDataBean realTimeDataBean: realTimeDataBeans) {
            if (config != null && realTimeDataBean.mFramesPerSecond <= config.getSettings().getLowFpsThreshold()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any non-zero error code marks the list; null entries are skipped.
     */
    static boolean hasErrors(List<LiveStreamRealTimeDataBean> realTimeDataBeans) {
        for (LiveStreamRealTimeDataBean realTimeDataBean: realTimeDataBeans) {
            if (realTimeDataBean != null && realTimeDataBean.mErrorCode != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Field-by-field copy, so the queued record no longer follows the live bean; the lag list is
     * shared by reference, and the real-time count and array are not carried over, so callers set
     * them.
     */
    static LiveStreamBean copyStreamBean(LiveStreamBean streamBean) {
        LiveStreamBean copyBean = new LiveStreamBean();
        copyBean.mStreamId = streamBean.mStreamId;
        copyBean.mLiveId = streamBean.mLiveId;
        copyBean.mUrl = streamBean.mUrl;
        copyBean.mUserType = streamBean.mUserType;
        copyBean.mMeadiaType = streamBean.mMeadiaType;
        copyBean.mPrepareTime = streamBean.mPrepareTime;
        copyBean.mBeginTime = streamBean.mBeginTime;
        copyBean.mEndTime = streamBean.mEndTime;
        copyBean.mLagBeginTime = streamBean.mLagBeginTime;
        copyBean.mLagEndTime = streamBean.mLagEndTime;
        copyBean.mTotalLagTime = streamBean.mTotalLagTime;
        copyBean.mLagTimeArray = streamBean.mLagTimeArray;
        return copyBean;
    }

    /**
     * Copies each non-null sample, then empties the source while holding its lock, so no sample
     * can be added between the copy and the clear; a null or empty source gives an empty list.
     */
    static List<LiveStreamRealTimeDataBean> copyAndClearRealTimeData(List<LiveStreamRealTimeDataBean> source) {
        List<LiveStreamRealTimeDataBean> copyList = new ArrayList<LiveStreamRealTimeDataBean>();
        if (source != null && source.size() > 0) {
            synchronized (source) {
                for (LiveStreamRealTimeDataBean sourceBean : source) {
                    if (sourceBean != null) {
                        LiveStreamRealTimeDataBean copyBean = new LiveStreamRealTimeDataBean();
                        copyBean.mTimeStamp = sourceBean.mTimeStamp;
                        copyBean.mFramesPerSecond = sourceBean.mFramesPerSecond;
                        copyBean.mBitrate = sourceBean.mBitrate;
                        copyBean.mErrorCode = sourceBean.mErrorCode;
                        copyBean.mQuality = sourceBean.mQuality;
                        copyBean.mLatency = sourceBean.mLatency;
                        copyList.add(copyBean);
                    }
                }
                source.clear();
            }
        }
        return copyList;
    }

    /**
     * Averages FPS, bitrate, quality and latency with integer division and keeps the first
     * non-zero timestamp, e.g. FPS values 20, 25 and 27 give 72 / 3 = 24; the source is emptied,
     * and an empty source gives an empty list.
     */
    static List<LiveStreamRealTimeDataBean> averageRealTimeData(List<LiveStreamRealTimeDataBean> source) {
        List<LiveStreamRealTimeDataBean> copyList = new ArrayList<LiveStreamRealTimeDataBean>();
        LiveStreamRealTimeDataBean copyBean = new LiveStreamRealTimeDataBean();
        int size = source.size();
        long firstTime = 0L;
        int totalFps = 0;
        int totalBitrate = 0;
        int totalQuality = 0;
        int totalLatency = 0;
        if (size > 0) {
            synchronized (source) {
                for (LiveStreamRealTimeDataBean sourceBean : source) {
                    if (sourceBean != null) {
                        totalFps += sourceBean.mFramesPerSecond;
                        totalBitrate += sourceBean.mBitrate;
                        totalQuality += sourceBean.mQuality;
                        totalLatency += sourceBean.mLatency;
                        if (firstTime == 0) {
                            firstTime = sourceBean.mTimeStamp;
                        }
                    }
                }
                source.clear();
            }
            copyBean.mTimeStamp = firstTime;
            copyBean.mFramesPerSecond = totalFps / size;
            copyBean.mBitrate = totalBitrate / size;
            copyBean.mQuality = totalQuality / size;
            copyBean.mLatency = totalLatency / size;
            copyList.add(copyBean);
        }
        return copyList;
    }

    /**
     * Sums end minus begin over spans that have both times set, e.g. spans 1000 to 1300 and 2000
     * to 2100 give 400; spans whose end is still 0 are skipped, and an unknown id gives 0.
     */
    public final int getTotalLagTime(String streamId) {
        int total = 0;
        List<LiveLagTimeBean> lagTimeBeans = null;
        synchronized (lagTimeMap) {
            if (lagTimeMap != null && lagTimeMap.containsKey(streamId)) {
                lagTimeBeans = lagTimeMap.get(streamId);
                if (lagTimeBeans != null && lagTimeBeans.size() > 0) {
                    for (LiveLagTimeBean lagTimeBean : lagTimeBeans) {
                        if (lagTimeBean != null && lagTimeBean.mBeginTime != 0 && lagTimeBean.mEndTime != 0) {
                            total += (lagTimeBean.mEndTime - lagTimeBean.mBeginTime);
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * Returns the map's own list, not a copy, or null when the id has no list or its list is
     * empty.
     */
    public final List<LiveLagTimeBean> getLagTimes(String streamId) {
        synchronized (lagTimeMap) {
            if (lagTimeMap != null && lagTimeMap.containsKey(streamId)) {
                List<LiveLagTimeBean> lagTimeBeans = lagTimeMap.get(streamId);
                if (lagTimeBeans != null && lagTimeBeans.size() > 0) {
                    return lagTimeBeans;
                }
            }
        }
        return null;
    }
}
