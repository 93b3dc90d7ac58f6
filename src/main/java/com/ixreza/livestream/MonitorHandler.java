/*
 * Runs MediaStreamMonitor's queued work on its looper. Message 3 starts a producer stream from the
 * URL in obj, while 1 adds a producer sample and 2 a consumer sample, each posting itself again
 * one second later, so the beat repeats until it is cancelled or the handler is dropped. The
 * handler reads and writes the monitor's fields directly and relies on its synchronized lists and
 * concurrent maps. Every message, handled or not, is passed on to the base handler afterwards.
 */
package com.ixreza.livestream;

import android.os.Looper;
import android.os.Message;

import com.ixreza.agent.android.comm.data.LiveStreamRealTimeDataBean;
import com.ixreza.agent.android.harvest.media.MediaInfo;
import com.ixreza.agent.android.util.LooperHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the monitor's stream start and its periodic producer and consumer samples
 * on the monitor's looper thread.
 */
final class MonitorHandler extends LooperHandler {
    private MediaStreamMonitor monitor;

    MonitorHandler(MediaStreamMonitor live, Looper looper) {
        super(looper);
        this.monitor = live;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                monitor.startStream((String)msg.obj);
                break;

            case 1:
                LiveStreamRealTimeDataBean realTimeDataBean = new LiveStreamRealTimeDataBean();
                realTimeDataBean.mFramesPerSecond = MediaInfo.getLiveFps();
                realTimeDataBean.mBitrate = MediaInfo.getLiveBitrate();
                realTimeDataBean.mTimeStamp = System.currentTimeMillis();
                realTimeDataBean.mErrorCode = 0;
                realTimeDataBean.mLatency = monitor.latency;
                // realTimeData is a synchronized list, so this add cannot land between a
                // collector's copy and its clear.
                monitor.realTimeData.add(realTimeDataBean);
                // The repost reads the monitor's handler, so the chain ends once stop() sets it to
                // null.
                if (monitor.handler != null) {
                    monitor.handler.sendEmptyMessageDelayed(1, 1000L);
                }
                break;

            case 2:
                realTimeDataBean = new LiveStreamRealTimeDataBean();
                realTimeDataBean.mFramesPerSecond = MediaInfo.getPlayFps();
                realTimeDataBean.mBitrate = monitor.bitrate;
                realTimeDataBean.mTimeStamp = System.currentTimeMillis();
                realTimeDataBean.mErrorCode = 0;
                realTimeDataBean.mLatency = monitor.latency;
                // The sample goes under the id that is current when the beat runs, creating that
                // id's list on first use.
                if (monitor.realTimeDataMap.containsKey(monitor.streamId)) {
                    monitor.realTimeDataMap.get(monitor.streamId).add(realTimeDataBean);
                } else {
                    List<LiveStreamRealTimeDataBean> currentData = Collections.synchronizedList(new ArrayList<LiveStreamRealTimeDataBean>());
                    currentData.add(realTimeDataBean);
                    monitor.realTimeDataMap.put(monitor.streamId, currentData);
                }
                if (monitor.handler != null) {
                    monitor.handler.sendEmptyMessageDelayed(2, 1000L);
                }
                break;
        }
        super.handleMessage(msg);
    }
}
