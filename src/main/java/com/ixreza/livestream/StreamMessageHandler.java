/*
 * Runs on the monitor's looper thread and turns posted messages into stream records and samples on
 * the JsonStreamMonitor it holds. Code 1 records a monitor-wide sample and reposts itself every
 * second. Code 2 records one per-stream sample for a poll timer. Code 3 starts a stream from a
 * JSON description, and code 4 starts one from a forwarded command. Because all of these run on
 * one thread, they happen in the order they were posted.
 */
package com.ixreza.livestream;

import android.os.Looper;
import android.os.Message;

import com.ixreza.agent.android.comm.data.LiveStreamRealTimeDataBean;
import com.ixreza.agent.android.util.LooperHandler;
import com.ixreza.agent.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class StreamMessageHandler extends LooperHandler {
    private JsonStreamMonitor owner;

    StreamMessageHandler(JsonStreamMonitor _master, Looper looper) {
        super(looper);
        owner = _master;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            // Reposting at the end turns one message into a loop that adds a sample each second
            // until it is cancelled or the handler is cleared.
            case 1:
                LiveStreamRealTimeDataBean rt = new LiveStreamRealTimeDataBean();
                rt.mFramesPerSecond = owner.framesPerSecond;
                rt.mBitrate = owner.bitrate;
                rt.mTimeStamp = System.currentTimeMillis();
                rt.mErrorCode = 0;
                rt.mQuality = owner.quality;
                rt.mLatency = owner.latency;
                owner.realTimeData.add(rt);
                if (owner.handler != null) {
                    owner.handler.sendEmptyMessageDelayed(1, 1000);
                }
                break;
            case 4:
                JSONObject addr = (JSONObject) msg.obj;
                try {
                    // rp is not checked for emptiness. The URL is rp + dn + "/" + can + "/" + sn,
                    // so "p", "d", "c" and "s" give "pd/c/s". A missing key throws and is
                    // swallowed, so nothing starts.
                    String head = addr.getString("rp");
                    String domain = addr.getString("dn");
                    String tag = addr.getString("can");
                    String stream = addr.getString("sn");
                    if (!StringUtils.isEmpty(domain) && !StringUtils.isEmpty(tag) && !StringUtils.isEmpty(stream)) {
                        String rtmp = head + domain + "/" + tag + "/" + stream;
                        final String srcId = addr.getString("sid");
                        String streamName = StringUtils.parseStreamName(stream);
                        // The old poll timer and record for this sid are closed before the stream
                        // begins anew, passing 2 as the last argument where code 3 passes 1.
                        owner.cancelPollTimer(srcId);
                        
                        if (owner.streamBeans.containsKey(srcId)) {
                            owner.finishStream(srcId);
                        }
                        owner.beginStream(rtmp, srcId, streamName, 2);
                        owner.currentStreamId = srcId;
                    }
                } catch (Exception e) {
                }
                break;
            case 3:
                JSONObject stream = (JSONObject) msg.obj;
                // The current stream is finished even if the new URL turns out empty and nothing
                // replaces it.
                if (owner.currentStream != null) {
                    owner.finishCurrentStream();
                }
                try {
                    String src = stream.getString("url");
                    if (!StringUtils.isEmpty(src)) {
                        // The URL is passed on with its query string stripped.
                        owner.beginStream(
                                LiveStreamTracker.stripUrlQuery(src),
                                stream.getString("streamId"),
                                StringUtils.parseStreamName(stream.getString("streamName")), 1
                        );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Sent by StreamPollTask. Streams without stats get fps 0, bitrate 0 and quality -1,
            // and the sample goes into that stream's own list in realTimeDataMap.
            case 2:
                final String streamId = (String) msg.obj;
                LiveStreamRealTimeDataBean rt2 = new LiveStreamRealTimeDataBean();
                if (owner.streamStats.containsKey(streamId)) {
                    final StreamStats streamStats1 = owner.streamStats.get(streamId);
                    if (streamStats1 != null) {
                        rt2.mFramesPerSecond = streamStats1.framesPerSecond;
                        rt2.mBitrate = streamStats1.bitrate;
                        rt2.mQuality = streamStats1.quality;
                    } else {
                        rt2.mFramesPerSecond = 0;
                        rt2.mBitrate = 0;
                        rt2.mQuality = -1;
                    }

                } else {
                    rt2.mFramesPerSecond = 0;
                    rt2.mBitrate = 0;
                    rt2.mQuality = -1;
                }
                rt2.mTimeStamp = System.currentTimeMillis();
                rt2.mErrorCode = 0;
                rt2.mLatency = owner.latency;
                if (owner.realTimeDataMap.containsKey(streamId)) {
                    List<LiveStreamRealTimeDataBean> realTimeData = owner.realTimeDataMap.get(streamId);
                    if (realTimeData == null) {
                        realTimeData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());
                    }
                    realTimeData.add(rt2);
                } else {
                    List<LiveStreamRealTimeDataBean> realTimeData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());
                    realTimeData.add(rt2);
                    owner.realTimeDataMap.put(streamId, realTimeData);
                }

                break;

        }

        super.handleMessage(msg);
    }
}
