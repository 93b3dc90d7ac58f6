/*
 * Runs the delayed pause work that SkyEyeTracker2 posts to its SkyEyePauseEventThread looper. Code
 * 1 marks the app paused and asks AnalyticsSubmitter to schedule its next submission. Code 2 runs
 * the background session check. Code 3 is a heartbeat. Because onResume removes all three codes, 1
 * and 2 run only when no resume arrives within their delays.
 */
package com.pingan.pad.skyeye.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * SkyEyePauseEventThread线程的消息处理。
 * <p/>
 * SkyEyeTracker2.onPause执行解析：
 * 往SkyEyePauseEventThread线程的消息队列中发一条消息，消息类型为1，延时1s执行。
 * 往SkyEyePauseEventThread线程的消息队列中发一条消息，消息类型为2，延时SdkConfig.backgroundWaitMs执行。
 * 往ProcessingQueue的队列中发一条消息，消息类型为102，apiType为3。
 * SkyEyeTracker2.onResume执行解析：
 * 移除SkyEyePauseEventThread线程队列中的1， 2，3三条消息。
 * 往ProcessingQueue的队列中发一条消息，消息类型为102，apiType为2。
 */
public final class PauseHandler extends Handler {

    public PauseHandler(Looper looper) {
        super(looper);
    }

    /*
     *  onPause中
     *  pauseHandler.sendEmptyMessageDelayed(1, 1000);
     *  pauseHandler.sendEmptyMessageDelayed(2, SdkConfig.backgroundWaitMs);
     *
     *  onResume中
     *  removePauseMessages();
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                SkyEyeTracker2.paused = true;
                Logger.logAll(new String[]{"pauseHandler -> submitWithSyncLock "});
                AnalyticsSubmitter.getInstance().scheduleNext(true);
                break;
            case 2:
                Logger.logAll(new String[]{"pauseHandler -> PAGE_END "});
                SkyEyeTracker2.onBackground();
                break;
            case 3:
                // Each run stores the current time and queues itself again 2000 ms later on the
                // handler SkyEyeTracker2 holds, so the beat repeats until removeMessages(3) breaks
                // the chain; scheduleTimer starts it.
                SkyEyePrefs.setHeartbeatTime(System.currentTimeMillis());
                SkyEyeTracker2.getPauseHandler().sendEmptyMessageDelayed(3, 2000L);
                break;
            default:
                break;
        }
    }
}
