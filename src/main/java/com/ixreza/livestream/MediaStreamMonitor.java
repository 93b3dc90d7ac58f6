/*
 * Tracks one producer stream, plus consumer streams keyed by the current stream id, as a singleton
 * driven both by facade calls and by its own looper thread. start() creates the named looper
 * thread and a MonitorHandler on it; there message 3 runs startStream, while messages 1 and 2 take
 * a producer or consumer sample each second. Player events end streams through finishLive and
 * endStream, which stop the matching beat and hand the stream to the base class to be queued.
 * Latency, bitrate, stream id and the playing flag are shared fields that later samples and beats
 * read.
 */
package com.ixreza.livestream;

import android.os.Handler;
import android.os.Message;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.LiveStreamBean;
import com.ixreza.agent.android.comm.data.LiveStreamRealTimeDataBean;
import com.ixreza.agent.android.harvest.media.MediaInfo;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.agent.android.util.NamedLooperThread;
import com.ixreza.agent.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks producer and consumer live stream events on its own handler thread.
 * Message 1 is the producer beat, 2 the consumer beat and 3 starts a producer stream.
 */
public final class MediaStreamMonitor extends LiveStreamTracker {
    /**
     * Created lazily by the first getInstance call.
     */
    private static MediaStreamMonitor instance;
    private LooperThread handlerThread;
    /**
     * Null before start() and after stop(); every post checks it, so calls in that window schedule
     * nothing.
     */
    Handler handler;
    /**
     * Stream name from the last prepareStream URL, used as the live id when playback begins.
     */
    private String streamName;
    /**
     * Last positive bitrate seen in message 9, written into consumer samples.
     */
    int bitrate = 0;
    /**
     * Set by markPlaying and cleared by endStream; scheduleTick posts beats only while it is set.
     */
    private boolean playing = false;
    /**
     * Key of the current consumer stream in the base maps; empty until playStream sets it.
     */
    String streamId = "";
    /**
     * Latest latency in ms, -1 until setLatency runs; copied into each sample.
     */
    int latency = -1;

    public static MediaStreamMonitor getInstance() {
        if (instance == null) {
            instance = new MediaStreamMonitor();
        }
        return instance;
    }

    @Override
    public final void start() {
        if (handlerThread == null) {
            handlerThread = new NamedLooperThread("MediaHandler");
        }

        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }

        if (handler == null) {
            handler = new MonitorHandler(this, handlerThread.getLooper());
        }
    }

    @Override
    public final void stop() {
        // Dropping the handler makes later posts do nothing; the thread reference is cleared only
        // when quitLooper returns true, and start() then builds a new thread.
        if (handler != null && handlerThread.isAlive()) {
            if (handlerThread.quitLooper()) {
                handlerThread = null;
            }
            handler = null;
        }
    }

    /********************* Producer handlers below ***************************************************************/

    final void postStartStream(String mUrl) {
        // Without a handler the start request is dropped, not run inline.
        if (handler != null) {
            Message msg = handler.obtainMessage(3, mUrl);
            handler.sendMessage(msg);
        }
    }

    /**
     * Cancels pending starts and producer beats, closes any previous producer stream, then opens a
     * new one named after the URL's last path segment, with the first beat after two seconds. An
     * empty URL only closes the old stream.
     */
    final void startStream(String mUrl) {
        cancelMessage(handler, 3);
        cancelMessage(handler, 1);

        if (currentStream != null) {
            finishCurrentStream();
        }
        if (!StringUtils.isEmpty(mUrl)) {
            String strippedUrl = stripUrlQuery(mUrl);
            String stream_id = extractStreamName(strippedUrl);
            beginStream(strippedUrl, stream_id, stream_id, 1);
            // A producer stream counts as begun at once, so its begin time equals the prepare time
            // beginStream just set.
            currentStream.mBeginTime = currentStream.mPrepareTime;
            if (handler != null) {
                handler.sendEmptyMessageDelayed(1, 2000L);
            }
        }
    }

    /**
     * Adds one producer sample tagged with the mapped event code; any event except 8 then ends the
     * stream.
     */
    private void recordLiveStats(int error) {
        LiveStreamRealTimeDataBean realTimeDataBean = new LiveStreamRealTimeDataBean();
        realTimeDataBean.mFramesPerSecond = MediaInfo.getLiveFps();
        realTimeDataBean.mBitrate = MediaInfo.getLiveBitrate();
        realTimeDataBean.mTimeStamp = System.currentTimeMillis();
        realTimeDataBean.mErrorCode = ActivityTracker.mapNetworkError(error);
        realTimeDataBean.mLatency = latency;
        realTimeData.add(realTimeDataBean);
        if (error != 8) {
            finishLive();
        } else {
            // event 8 keeps the stream alive: restart the producer beat
            cancelMessage(handler, 1);
            if (handler != null) {
                handler.sendEmptyMessageDelayed(1, 1000L);
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike the start that postStartStream sends to the handler.
     */
    final void dispatchEvent(int event_type, String log_info) {
        switch (event_type) {
            case 7:
                startStream(log_info);
                break;

            case 3:
                finishLive();
                break;

            case 5:
                recordLiveStats(event_type);
                break;

            case 6:
                recordLiveStats(event_type);
                break;

            case 8:
                recordLiveStats(event_type);
                break;
        }
    }

    private void finishLive() {
        // Ends the producer stream and queues its samples
        cancelMessage(handler, 1);
        if (currentStream != null) {
            // The end time is stamped even with no samples; the stream then stays in currentStream
            // and is not queued.
            currentStream.mEndTime = System.currentTimeMillis();
        }
        if (!realTimeData.isEmpty()) {
            // only add non empty streams
            finishCurrentStream();
        }
    }

    /**
     * Cases fall through: 9 also runs the 200 and 400 steps, and 200 runs the 400 step. E.g. a 9
     * with arg1 1002 sets the bitrate to 1002, stamps the begin time if unset and posts one beat;
     * the 400 step then finds the begin time set and adds nothing.
     */
    final void processMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 2:
                    endStream();
                    break;

                case 9:
                    if (msg.arg1 > 0) {
                        bitrate = msg.arg1;
                    }
                    // fall through
                case 200:
                    if (msg.arg1 == 1002) {
                        LiveStreamBean stream = streamBeans.get(streamId);
                        if (stream != null && stream.mBeginTime == 0) {
                            stream.mBeginTime = System.currentTimeMillis();
                        }
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(2, 1000L);
                        }
                    }
                    // fall through
                case 400:
                    LiveStreamBean stream = streamBeans.get(streamId);
                    if (stream != null && stream.mBeginTime == 0) {
                        stream.mBeginTime = System.currentTimeMillis();
                        // In this step a beat is posted only for rtmp URLs.
                        if (handler != null && !StringUtils.isEmpty(stream.mUrl) && stream.mUrl.startsWith("rtmp://")) {
                            handler.sendEmptyMessageDelayed(2, 1000L);
                        }
                    }
                    break;
            }
        }
    }

    final void prepareStream(String mUrl) {
        // Consumer beats are stopped first, so none samples the stream being closed.
        cancelMessage(handler, 2);
        LiveStreamBean stream = streamBeans.get(streamId);
        if (stream != null) {
            // Queues the previous consumer stream under the current id before the name changes.
            finishStream(streamId);
        }
        if (!StringUtils.isEmpty(mUrl)) {
            String stream_id = extractStreamName(stripUrlQuery(mUrl));
            streamName = stream_id;
        }
        stream = streamBeans.get(streamId);
        if (stream != null && stream.mPrepareTime == 0) {
            stream.mPrepareTime = System.currentTimeMillis();
        }
    }

    /********************* Consumer handlers below ***************************************************************/

    final void markPlaying() {
        // Opens a consumer stream under the current id, with the prepared name as live id and no
        // URL; an open bean with the same id is replaced.
        beginStream(null, streamId, streamName, 2);
        LiveStreamBean stream = streamBeans.get(streamId);
        if (stream != null) {
            // Stamped here because beginStream leaves the prepare time 0 for consumers.
            if (stream.mPrepareTime == 0) {
                stream.mPrepareTime = System.currentTimeMillis();
            }
            playing = true;
        }
    }

    final void cancelPlayTicks() {
        cancelMessage(handler, 2);
    }

    final void scheduleTick() {
        if (handler != null && playing) {
            handler.sendEmptyMessageDelayed(2, 1000L);
        }
    }

    private void endStream() {
        // Ends the consumer stream and queues its samples
        cancelMessage(handler, 2);
        // Cleared before finishing, so scheduleTick stops posting beats for the closed stream.
        playing = false;
        LiveStreamBean stream = streamBeans.get(streamId);
        if (stream != null) {
            stream.mEndTime = System.currentTimeMillis();
        }
        finishStream(streamId);
    }

    final void stopStream() {
        endStream();
    }

    /********************* Consumer commands **********************************************************************/

    final void playStream(String stream_id) {
        // The id must be set before markPlaying, which keys the new bean by it; a null id fails
        // there because the maps reject null keys.
        this.streamId = stream_id;
        markPlaying();
    }

    final void markStreamBegin() {
        LiveStreamBean stream = streamBeans.get(streamId);
        if (stream != null && stream.mBeginTime == 0) {
            stream.mBeginTime = System.currentTimeMillis();
        }
    }

    final void setLatency(int ms) {
        latency = ms;
    }
    
    /**
     * topts is the code passed to mapNetworkError. The sample is filed under the current id,
     * creating its list on first use, and endStream then closes the stream; if no bean exists for
     * the id, finishStream returns early and the sample stays in the map.
     */
    final void recordPlayFrame(int topts) {
        LiveStreamRealTimeDataBean realTimeDataBean = new LiveStreamRealTimeDataBean();
        realTimeDataBean.mFramesPerSecond = MediaInfo.getPlayFps();
        realTimeDataBean.mBitrate = bitrate;
        realTimeDataBean.mTimeStamp = System.currentTimeMillis();
        realTimeDataBean.mErrorCode = ActivityTracker.mapNetworkError(topts);
        realTimeDataBean.mLatency = latency;
        List<LiveStreamRealTimeDataBean> currentData;
        if (realTimeDataMap.containsKey(streamId)) {
            currentData = realTimeDataMap.get(streamId);
            currentData.add(realTimeDataBean);
        } else {
            currentData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());
            currentData.add(realTimeDataBean);
            realTimeDataMap.put(streamId, currentData);
        }
        endStream();
    }
    
    final void recordPlayStats(int accummediatime, String streamid, int vfps, int vbitrate) {
        LiveStreamRealTimeDataBean realTimeDataBean = new LiveStreamRealTimeDataBean();
        realTimeDataBean.mFramesPerSecond = vfps;
        realTimeDataBean.mBitrate = vbitrate;
        realTimeDataBean.mTimeStamp = System.currentTimeMillis();
        realTimeDataBean.mErrorCode = ActivityTracker.mapNetworkError(0);
        // Quality carries the accumulated media time; unlike recordPlayFrame, this does not end
        // the stream.
        realTimeDataBean.mQuality = accummediatime;
        realTimeDataBean.mLatency = latency;
        if (streamBeans != null && realTimeDataMap.containsKey(streamid)) {
            List<LiveStreamRealTimeDataBean> currentData = realTimeDataMap.get(streamid);
            if (currentData == null) {
                currentData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());
            }
            currentData.add(realTimeDataBean);
        } else {
            List<LiveStreamRealTimeDataBean> currentData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());
            currentData.add(realTimeDataBean);
            realTimeDataMap.put(streamid, currentData);
        }
    }
    
    /**
     * Zero FPS and bitrate make hasLowFps treat the sample as low whenever the threshold is 0 or
     * more; the stream is then ended, as in recordPlayFrame.
     */
    final void recordErrorFrame(int topts, int errcode) {
        LiveStreamRealTimeDataBean realTimeDataBean = new LiveStreamRealTimeDataBean();
        realTimeDataBean.mFramesPerSecond = 0;
        realTimeDataBean.mBitrate = 0;
        realTimeDataBean.mTimeStamp = System.currentTimeMillis();
        realTimeDataBean.mErrorCode = ActivityTracker.mapNetworkError(topts);
        realTimeDataBean.mLatency = latency;
        if (streamBeans != null && realTimeDataMap.containsKey(streamId)) {
            List<LiveStreamRealTimeDataBean> currentData = realTimeDataMap.get(streamId);
            if (currentData == null) {
                currentData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());
            }
            currentData.add(realTimeDataBean);
        } else {
            List<LiveStreamRealTimeDataBean> currentData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());
            currentData.add(realTimeDataBean);
            realTimeDataMap.put(streamId, currentData);
        }
        endStream();
    }
}
