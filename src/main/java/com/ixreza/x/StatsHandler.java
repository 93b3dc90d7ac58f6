/*
 * Runs on the looper thread owned by WebRtcHandler and turns each posted message into data held by
 * the owner's VideoCallMonitor. Message code 0 appends a batch of stats samples to the monitor's
 * pending list, codes 1 to 6 become event beans through the owner's emitEvent, and code 7 becomes
 * an error bean added straight to the monitor. All work happens on one looper, so messages are
 * applied in the order they were sent.
 */
package com.ixreza.x;

import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;

import com.ixreza.agent.android.comm.data.VideoCallRealTimeDataBean;
import com.ixreza.agent.android.util.LooperHandler;
import com.ixreza.y.RtcStatsRecord;

import java.util.List;

final class StatsHandler extends LooperHandler {

    /**
     * Used to reach both the monitor and emitEvent; the listener is read fresh on each message,
     * and a null listener turns the message into a no-op.
     */
    private WebRtcHandler owner;

    StatsHandler(WebRtcHandler owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {

        switch (msg.what){
            case 0:
                List<RtcStatsRecord> samples = (List<RtcStatsRecord>) msg.obj;
                VideoCallMonitor listener = owner.listener;
                // Null or empty batches are dropped, and so are batches that arrive while no
                // monitor is attached.
                if (listener != null && samples != null && samples.size() > 0){
                    listener.pendingSamples.addAll(samples);
                }
                break;



            case 1:
                owner.emitEvent(1);
                break;

            case 2:
                owner.emitEvent(2);
                break;


            // 摄像头事件
            case 3:
                // Camera codes 1 to 6 map onto event codes 9 to 14, so arg1 4 emits 12; any other
                // value is emitted unchanged.
                int e = msg.arg1;
                int errorCode;
                switch (e){
                    case 1:
                        errorCode = 9;
                        break;
                    case 2:
                        errorCode = 10;
                        break;
                    case 3:
                        errorCode = 11;
                        break;
                    case 4:
                        errorCode = 12;
                        break;
                    case 5:
                        errorCode = 13;
                        break;
                    case 6:
                        errorCode = 14;
                        break;
                    default:
                        errorCode = e;
                        break;
                }

                owner.emitEvent(errorCode);
                break;

            // 前后摄像头
            case 4:
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                    owner.emitEvent(3);
                }
                else{
                    owner.emitEvent(4);
                }
                break;


            // 本地视频状态
            case 5:
                // obj holds the boxed Boolean posted by sendLocalVideoState and is unboxed here.
                boolean openVideo = (boolean) msg.obj;
                if (openVideo){
                    owner.emitEvent(5);
                }
                else {
                    owner.emitEvent(6);
                }
                break;

            // 远端视频状态
            case 6:
                boolean closeVideo = (boolean) msg.obj;
                if (closeVideo){
                    owner.emitEvent(7);
                }
                else{
                    owner.emitEvent(8);
                }
                break;

            case 7:
                // When posted by VideoCallMonitor.reportErrorCode the code is already mapped, for
                // example 404 arrives as 70404, and it is stored in mErrorCode rather than mEvent,
                // which is what makes drainStats skip averaging.
                int errorCode1 = msg.arg1;
                if (owner.listener != null){
                    VideoCallRealTimeDataBean vb = new VideoCallRealTimeDataBean();
                    vb.mCount = 1;
                    vb.mTimeStamp = System.currentTimeMillis();
                    vb.mErrorCode = errorCode1;
                    owner.listener.addDataBean(vb);
                }
                break;

            default:
                break;
        }

    }
}
