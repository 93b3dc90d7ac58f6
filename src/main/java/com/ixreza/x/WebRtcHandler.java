/*
 * Bridges callers on any thread to one background looper: each send method wraps its argument in a
 * Message with a fixed what code and posts it to a StatsHandler, which applies it on the looper
 * thread. start must run first to bind the monitor and create the handler; before that, and after
 * stop, every send method drops its message without notice. emitEvent is the callback StatsHandler
 * uses to turn a code into an event bean on the monitor.
 */
package com.ixreza.x;

import android.os.Handler;
import android.os.Message;

import com.ixreza.agent.android.comm.data.VideoCallRealTimeDataBean;
import com.ixreza.agent.android.util.NamedLooperThread;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;
import com.ixreza.y.RtcStatsRecord;

import java.util.List;

public final class WebRtcHandler {

    private Logger logger = LogManager.getLogger();

    private Handler handler = null;
    private LooperThread thread = null;

    /**
     * Package-visible so StatsHandler can read it on the looper thread; start replaces it and stop
     * leaves it set.
     */
    VideoCallMonitor listener = null;

    WebRtcHandler(){
        thread = new NamedLooperThread("PaWebRTCHandler");
    }

    /**
     * 开始handler
     */
    public final void start(VideoCallMonitor listener){
        this.listener = listener;

        try {
            // stop discards the thread once its looper has quit, so a later start builds a fresh
            // thread instead of restarting a finished one.
            if (thread == null){
                thread = new NamedLooperThread("PaWebRTCHandler");
            }
            if (!thread.isAlive()){
                thread.start();
            }
        } catch (Throwable e) {
            logger.error("start webrtc handler exception:", e);
        }

        // Created once per start and stop cycle and bound to the thread's looper, so posted
        // messages run on that thread.
        if (handler == null){
            handler = new StatsHandler(this, thread.getLooper());
        }

    }
    /**
     * 停止handler
     */
    public final void stop(){

        if (handler != null){

            // The thread reference is dropped only when quitLooper reports success; otherwise the
            // same thread object is reused by the next start.
            if (thread.quitLooper()){
                thread = null;
            }

            handler = null;
        }
    }

    /**
     * 加入RtcStatsData
     */
    public final void sendSamples(List<RtcStatsRecord> samples){
        if (handler != null){
            // The list reference itself is posted, and StatsHandler copies its elements into the
            // monitor later on the looper thread.
            Message msg = Message.obtain(handler);
            msg.what = 0;
            msg.obj = samples;
            handler.sendMessage(msg);
        }
    }


    /**
     * 连接事件
     */
    public final void sendEventOne(){
        if (handler != null){
            Message msg = Message.obtain(handler);
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    public final void sendEventTwo(){
        if (handler != null){
            Message msg = Message.obtain(handler);
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

    /**
     * CameraEvent
     */
    public final void sendCameraEvent(int errorCode){
        if (handler != null){
            Message msg = Message.obtain(handler);
            msg.what = 3;
            msg.arg1 = errorCode;
            handler.sendMessage(msg);
        }
    }
    public final void sendCameraFacing(){
        if (handler != null){
            Message msg = Message.obtain(handler);
            msg.what = 4;
            handler.sendMessage(msg);
        }
    }

    /**
     * Video State Event
     */
    public final void sendLocalVideoState(boolean enable){
        if (handler != null){
            Message msg = Message.obtain(handler);
            msg.what = 5;
            msg.obj = enable;
            handler.sendMessage(msg);
        }
    }
    public final void sendRemoteVideoState(boolean enable){
        if (handler != null){
            Message msg = Message.obtain(handler);
            msg.what = 6;
            msg.obj = enable;
            handler.sendMessage(msg);
        }
    }


    /**
     * Send ErrorCode
     */
    public final void sendErrorCode(int errorCode){
        if (handler != null){
            Message msg = Message.obtain(handler);
            msg.what = 7;
            msg.arg1 = errorCode;
            handler.sendMessage(msg);
        }
    }


    /**
     * Called by StatsHandler on the looper thread; the bean carries only the event code and
     * current time, with mCount 1 so each event counts once.
     */
    final void emitEvent(int eventCode){
        // 新建一个RealTimeDataBean，放到缓存
        if (this.listener != null){
            VideoCallRealTimeDataBean vb = new VideoCallRealTimeDataBean();
            vb.mCount = 1;
            vb.mTimeStamp = System.currentTimeMillis();
            vb.mEvent = eventCode;
            listener.addDataBean(vb);
        }
    }
}
