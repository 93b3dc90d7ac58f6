/*
 * Tracks live stream sessions and collects per-second quality samples for them, filling stream
 * records and sample lists inherited from LiveStreamTracker. Player-side calls such as
 * startStream, reportStreamError, reportStreamExit and the lag marks change stream records
 * directly. Start messages, command-driven starts and periodic sampling are posted to a
 * StreamMessageHandler running on a dedicated looper thread. Two sampling paths exist: the
 * monitor-wide fields, sampled by a self-rescheduling message, and per-stream StreamStats, sampled
 * by one StreamPollTask timer per stream id. start must run before any posting, since every post
 * is skipped while handler is null.
 */
package com.ixreza.livestream;

import android.os.Handler;
import android.os.Message;

import com.ixreza.agent.android.comm.data.LiveLagTimeBean;
import com.ixreza.agent.android.comm.data.LiveStreamBean;
import com.ixreza.agent.android.comm.data.LiveStreamRealTimeDataBean;
import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.agent.android.util.NamedLooperThread;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentContext;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonStreamMonitor extends LiveStreamTracker {
    /**
     * Null until start and again after stop; every sender checks it before posting, so anything
     * sent outside that window is dropped.
     */
    Handler handler;
    private static Logger logger = LogManager.getLogger();
    private static JsonStreamMonitor instance;
    private LooperThread thread;
    /**
     * Uid of this device's user; handleCommand ignores commands that carry this same uid.
     */
    private String localUid = "";
    /**
     * These monitor-wide values are written by updateStats and setLatency and copied into each
     * sample. -1 marks quality or latency as unknown, and finishReport resets only framesPerSecond
     * and bitrate to 0.
     */
    int quality = -1;
    int framesPerSecond = 0;
    int bitrate = 0;
    int latency = -1;
    /**
     * Stream id that markLagEnd files lag intervals under; set by startStream and by
     * command-driven starts in the handler.
     */
    String currentStreamId = "";
    /**
     * Holds one repeating Timer per stream id, created on a stream's second status update and
     * removed by cancelPollTimer.
     */
    private ConcurrentHashMap<String, Timer> pollTimers = new ConcurrentHashMap<>();
    /**
     * Latest quality, fps and bitrate for each stream id, read by poll samples and by
     * reportStreamError.
     */
    ConcurrentHashMap<String, StreamStats> streamStats = new ConcurrentHashMap<>();
    private long lagStartTime;
    private long lagEndTime;

    /**
     * Lazily created singleton; configure goes through it so the config lands on the same
     * instance.
     */
    public static JsonStreamMonitor getInstance() {
        if (instance == null) instance = new JsonStreamMonitor();
        return instance;
    }

    public static JsonStreamMonitor configure(AgentContext config) {
        if (config != null) getInstance().setConfig(config);
        return getInstance();
    }

    @Override
    public final void start() {

        // The thread must be started before getLooper so the handler binds to a running looper.
        // Repeated calls reuse the existing thread and handler.
        if (thread == null) {
            thread = new NamedLooperThread("MediaHandlerNorthwind");
        }
        if (!thread.isAlive()) thread.start();

        if (handler == null)
            handler = new StreamMessageHandler(this, thread.getLooper());

    }

    @Override
    public final void stop() {
        // Timers are cancelled first so no poll task keeps posting into a handler that is about to
        // be cleared.
        for (String streamId : pollTimers.keySet()) {
            cancelPollTimer(streamId);
        }
        if (handler != null && thread.isAlive()) {
            // thread is cleared only when quitting the looper succeeds; otherwise the next start
            // reuses it.
            if (thread.quitLooper()) thread = null;
            handler = null;
        }
    }


    public final void setLocalUid(String uid) {
        // Empty uids are ignored and the previous value is kept.
        if (!StringUtils.isEmpty(uid)) {
            this.localUid = uid;
        }
    }

    final void setLatency(int lat) {
        latency = lat;
    }

    /**
     * Finishes the current stream with one last monitor-wide sample, whose code is mapped by
     * recordRealtimeData. It then gives every tracked stream a final per-stream sample with this
     * error and removes it. Any exception is reported to Statistics instead of being thrown.
     */
    public final void reportStreamError(int errorCode) {
        try {
            if (currentStream != null && !StringUtils.isEmpty(currentStream.mStreamId)) {
                recordRealtimeData(errorCode);
                finishReport();
            }


            if (!streamBeans.isEmpty()) {
                LiveStreamRealTimeDataBean rt;
                for (String s : streamBeans.keySet()) {
                    rt = new LiveStreamRealTimeDataBean();
                    // Streams without stats get fps 0, bitrate 0 and quality -1, the same defaults
                    // the poll sample uses.
                    if (streamStats.containsKey(s)) {
                        final StreamStats streamStats1 = streamStats.get(s);
                        if (streamStats1 != null) {
                            rt.mFramesPerSecond = streamStats1.framesPerSecond;
                            rt.mBitrate = streamStats1.bitrate;
                            rt.mQuality = streamStats1.quality;
                        } else {
                            rt.mFramesPerSecond = 0;
                            rt.mBitrate = 0;
                            rt.mQuality = -1;
                        }

                    } else {
                        rt.mFramesPerSecond = 0;
                        rt.mBitrate = 0;
                        rt.mQuality = -1;
                    }
                    rt.mTimeStamp = System.currentTimeMillis();
                    int _errCode = errorCode;
                    // Codes -1 and 1 to 4 are mapped, so -1 becomes 42005 and 3 becomes 42003. Any
                    // other code, such as 7, is stored unchanged.
                    switch (errorCode) {
                        case -1:
                            _errCode = 42005;
                            break;
                        case 1:
                            _errCode = 42001;
                            break;
                        case 2:
                            _errCode = 42002;
                            break;
                        case 3:
                            _errCode = 42003;
                            break;
                        case 4:
                            _errCode = 42004;
                            break;
                        default:
                            break;
                    }
                    rt.mErrorCode = _errCode;
                    rt.mLatency = latency;
                    if (realTimeDataMap.containsKey(s)) {
                        List<LiveStreamRealTimeDataBean> realTimeData = realTimeDataMap.get(s);
                        if (realTimeData == null) {
                            realTimeData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());
                        }
                        realTimeData.add(rt);
                    } else {
                        List<LiveStreamRealTimeDataBean> realTimeData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());
                        realTimeData.add(rt);
                        realTimeDataMap.put(s, realTimeData);
                    }
                    // Only ids that parse as an int reach removeStreamKey; an id like "abc" keeps
                    // its record and its timer.
                    removeStreamById(s);

                }
            }
        } catch (Exception e) {
            Statistics.setUserException("KYMediaDisException", e.getMessage(), StringUtils.stackTraceToString(e.getStackTrace()));
        }


    }

    /**
     * Same teardown as reportStreamError but without error samples: the current stream is finished
     * and each numeric stream id is removed.
     */
    public final void reportStreamExit() {
        try {
            if (currentStream != null && !StringUtils.isEmpty(currentStream.mStreamId)) {
                finishReport();
            }

            if (!streamBeans.isEmpty()) {
                for (String s : streamBeans.keySet()) {
                    removeStreamById(s);
                }

            }
        } catch (Exception e) {
            Statistics.setUserException("KYMediaExitException", e.getMessage(), StringUtils.stackTraceToString(e.getStackTrace()));

        }

    }


    /**
     * Both arguments must be non-empty, or nothing changes, not even currentStreamId.
     */
    public final void startStream(String srcId, String rtmpUrl) {
        if (StringUtils.isEmpty(srcId) || StringUtils.isEmpty(rtmpUrl)) {
            return;
        }
        currentStreamId = srcId;
        // A new record is created only when no stream is tracked yet. When streams are already
        // present, an unknown srcId gets no record, and only an existing record with a zero begin
        // time is stamped.
        if (streamBeans == null || streamBeans.size() <= 0) {
            final LiveStreamBean streamBean = new LiveStreamBean();
            streamBean.mStreamId = srcId;
            streamBean.mLiveId = StringUtils.parseLiveId(rtmpUrl);
            streamBean.mUrl = rtmpUrl;
            streamBean.mUserType = 2;
            streamBean.mMeadiaType = 1;
            // Prepare and begin times are both set now, and an end time of 0 marks the stream as
            // open.
            streamBean.mPrepareTime = System.currentTimeMillis();
            streamBean.mBeginTime = System.currentTimeMillis();
            streamBean.mEndTime = 0L;
            streamBeans.put(srcId, streamBean);
        }

        if (streamBeans.containsKey(srcId)) {
            LiveStreamBean streamBean = streamBeans.get(srcId);
            if (streamBean != null && streamBean.mBeginTime == 0L) {
                streamBean.mBeginTime = System.currentTimeMillis();
                streamBeans.put(srcId, streamBean);
            }
        }
    }


    public final void markLagStart() {
        logger.debug("onStartLags ");
        lagStartTime = System.currentTimeMillis();

    }

    /**
     * Pairs with the last markLagStart; if none was made, the interval begins at 0. The interval
     * is filed under whatever currentStreamId holds at this moment.
     */
    public final void markLagEnd(int errCode) {
        logger.debug("onEndLags " + errCode);
        lagEndTime = System.currentTimeMillis();
        LiveLagTimeBean lagtime = new LiveLagTimeBean();
        lagtime.mBeginTime = lagStartTime;
        lagtime.mEndTime = lagEndTime;

        if (lagTimeMap.containsKey(currentStreamId)) {
            List<LiveLagTimeBean> lagTimes = lagTimeMap.get(currentStreamId);
            if (lagTimes == null) {
                lagTimes = Collections.synchronizedList(new ArrayList<LiveLagTimeBean>());
            }
            lagTimes.add(lagtime);
        } else {
            List<LiveLagTimeBean> lagTimes = Collections.synchronizedList(new ArrayList<LiveLagTimeBean>());
            lagTimes.add(lagtime);
            lagTimeMap.put(currentStreamId, lagTimes);
        }
    }

    /**
     * Queued start and sampling messages are dropped first, so the old sampling loop stops before
     * the handler finishes the current stream and begins the new one.
     */
    final void postStartMessage(JSONObject jsonStream) {
        if (handler == null || jsonStream == null) return;
        cancelMessage(handler, 3);
        cancelMessage(handler, 1);
        Message msg = handler.obtainMessage(3, jsonStream);
        handler.sendMessage(msg);
    }

    /**
     * 采集一次实时数据并结束当前上报
     */
    final void reportStat(final int errorCode) {
        if (currentStream == null || StringUtils.isEmpty(currentStream.mStreamId)) return;
        recordRealtimeData(errorCode);
        finishReport();
    }

    /**
     * 采集一次实时数据
     */

    private void recordRealtimeData(final int errorCode) {
        // Codes 1 to 4 become 32001 to 32004 and 40003 becomes 32005; others, such as 0, pass
        // through. The sample goes into the current stream's list, not into the per-stream lists
        // of realTimeDataMap.
        int _errCode = errorCode;
        LiveStreamRealTimeDataBean rt = new LiveStreamRealTimeDataBean();
        rt.mFramesPerSecond = framesPerSecond;
        rt.mBitrate = bitrate;
        rt.mTimeStamp = System.currentTimeMillis();
        switch (errorCode) {
            case 1:
                _errCode = 32001;
                break;
            case 2:
                _errCode = 32002;
                break;
            case 3:
                _errCode = 32003;
                break;
            case 4:
                _errCode = 32004;
                break;
            case 40003:
                _errCode = 32005;
                break;
        }
        rt.mErrorCode = _errCode;
        rt.mQuality = quality;
        rt.mLatency = latency;
        realTimeData.add(rt);
    }


    /**
     * 结束当前上报，然后重置帧率和码率
     */
    public final void flushReport() {
        finishReport();
    }

    /**
     * Cancels the sampling loop first so no sample lands after the end time. The stream is
     * finished only if it has at least one sample, and quality and latency survive the reset.
     */
    private void finishReport() {
        cancelMessage(handler, 1);

        if (currentStream != null) {
            currentStream.mEndTime = System.currentTimeMillis();
        }
        if (!realTimeData.isEmpty()) {
            finishCurrentStream();
        }
        framesPerSecond = 0;
        bitrate = 0;
    }

    /**
     * If the current stream has a zero begin time, the first update stamps it and starts the
     * one-second sampling loop in StreamMessageHandler. Later updates only refresh the values.
     */
    final void updateStats(int quality, int fps, int bitrate) {
        this.quality = quality;
        this.framesPerSecond = fps;
        this.bitrate = bitrate;
        if (currentStream != null && currentStream.mBeginTime == 0L) {
            currentStream.mBeginTime = System.currentTimeMillis();
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        }
    }


    /**
     * An urgent request cancels pending sampling. Otherwise one sample is scheduled in 1000 ms,
     * and because each sample reschedules itself this starts the loop. Nothing is scheduled
     * without a current stream id.
     */
    final void requestReport(boolean bUrgent) {
        if (bUrgent) {
            cancelMessage(handler, 1);
        } else if (handler != null && currentStream != null && !StringUtils.isEmpty(currentStream.mStreamId)) {
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * A missing or bad cmd defaults to 1, and a missing uid means nothing is posted. Only cmd 1
     * from another uid is forwarded as message 4, for example cmd 1 with uid "b" while localUid is
     * "a".
     */
    final void handleCommand(JSONObject json) {
        if (json == null) return;
        int _cmd = 1;
        try {
            _cmd = json.getInt("cmd");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String uid;
        try {
            uid = json.getString("uid");
            if (1 == _cmd && !localUid.equals(uid) && handler != null) {
                Message msg = handler.obtainMessage(4, json);
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first update for an id only stores its stats. From the second update on, if the id is
     * also in streamBeans, its prepare time is stamped when zero, and a poll timer firing now and
     * then every 1000 ms is started once.
     */
    final void updateStreamStatus(int quality, String streamId, int fps, int br) {
        if (streamStats.containsKey(streamId)) {
            if (this.streamBeans.containsKey(streamId)) {
                LiveStreamBean liveStreamBean = this.streamBeans.get(streamId);
                if (liveStreamBean != null && liveStreamBean.mPrepareTime == 0L) {
                    liveStreamBean.mPrepareTime = System.currentTimeMillis();
                }
                if (!pollTimers.containsKey(streamId)) {
                    Timer timer = new Timer();
                    timer.schedule(new StreamPollTask(this, streamId), 0, 1000L);
                    pollTimers.put(streamId, timer);
                }
            }

            StreamStats streamStats1 = streamStats.get(streamId);
            if (streamStats1 == null) {
                streamStats1 = new StreamStats(this);
            }
            streamStats1.framesPerSecond = fps;
            streamStats1.bitrate = br;
            streamStats1.quality = quality;
        } else {
            final StreamStats streamStats1 = new StreamStats(this);
            streamStats1.framesPerSecond = fps;
            streamStats1.bitrate = br;
            streamStats1.quality = quality;
            streamStats.put(streamId, streamStats1);
        }
    }

    /**
     * Integer.valueOf only checks that the id is numeric; the parsed value is discarded.
     */
    private void removeStreamById(String streamId) {
        try {
            Integer.valueOf(streamId);
            removeStreamKey(streamId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    final void removeStream(int mStreamId) {
        removeStreamKey(String.valueOf(mStreamId));
    }

    /**
     * Any failure here is swallowed, so the later steps may be skipped silently. A tracked stream
     * gets an end time and is finished before its timer and stats are dropped.
     */
    private void removeStreamKey(String streamId) {
        try {
            if (streamBeans.containsKey(streamId)) {
                streamBeans.get(streamId).mEndTime = System.currentTimeMillis();
                finishStream(streamId);
            }

            cancelPollTimer(streamId);
            streamStats.remove(streamId);


        } catch (Exception e) {

        }

    }

    /**
     * Cancelling stops the Timer's thread, and removing the entry lets a later status update start
     * a fresh timer.
     */
    final void cancelPollTimer(String streamId) {
        if (pollTimers != null && pollTimers.containsKey(streamId)) {
            Timer t = pollTimers.get(streamId);
            if (t != null) {
                t.cancel();
            }
            pollTimers.remove(streamId);
        }
    }

    /** The reporter resets of the stream SDK need nothing here: each stream keeps its own state. */
    static void noOp() {
    }
}
