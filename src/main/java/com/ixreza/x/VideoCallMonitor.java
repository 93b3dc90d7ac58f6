/*
 * Collects WebRTC statistics samples and call events into pending buffers and turns them into
 * report beans on demand. Producers call the static report and submit methods, which post through
 * the shared WebRtcHandler; its looper thread appends samples to pendingSamples and event or error
 * beans to pendingDataBeans. drainStats snapshots both buffers, groups samples by direction and
 * media type into at most four beans, averages them unless a low frame rate or a pending error or
 * event was seen, and removes only what it snapshotted. The last record of each group is kept
 * across drains so packet and bitrate deltas carry on between calls.
 */
package com.ixreza.x;

import com.ixreza.agent.android.comm.data.VideoCallBean;
import com.ixreza.agent.android.comm.data.VideoCallRealTimeDataBean;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.core.BaseModule;
import com.ixreza.y.RtcStatsRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class VideoCallMonitor extends BaseModule {


    /**
     * Bound lazily in start to the shared holder instance and cleared in stop, so a restart
     * reattaches to that same shared handler.
     */
    private WebRtcHandler webRtcHandler;

    /**
     * 待发送的数据，需要记录上一次的值，计算bitrate
     */
    List<RtcStatsRecord> pendingSamples = Collections.synchronizedList(new ArrayList<RtcStatsRecord>());

    /**
     * Previous record of each group, kept across drains as the baseline for packet deltas and
     * bitrate; the next drain that has samples clears all four after a reportEventTwo.
     */
    private RtcStatsRecord lastAudioSend = null;  // 需要记录上一次数值以便计算bitrate

    private RtcStatsRecord lastAudioRecv = null;

    private RtcStatsRecord lastVideoSend = null;

    private RtcStatsRecord lastVideoRecv = null;

    /**
     * Static because reportEventTwo is static; it is honoured only by a drain that has samples,
     * since the event-only path returns before the reset.
     */
    private static boolean needsReset = false;  // 是否需要reset音视频状态

    /**
     * 连接事件、错误码等数据
     */
    private Queue<VideoCallRealTimeDataBean> pendingDataBeans = new ConcurrentLinkedQueue<>();

    public VideoCallMonitor(AgentContext ctx) {
        super(ctx);
    }

    @Override
    public final boolean start(){

        // The lock and the enabled check make repeated start calls bind and start the handler only
        // once.
        synchronized (this) {
            if (!enabled) {
                if (webRtcHandler == null)
                    webRtcHandler = WebRtcHolder.instance;
                webRtcHandler.start(this);
                enabled = true;
            }
        }
        return true;
    }

    @Override
    public final boolean stop(){
        // Stopping the shared handler also affects every static report method, which drops its
        // messages until start runs again.
        if (webRtcHandler != null ){
            webRtcHandler.stop();
            webRtcHandler = null;
        }
        enabled = false;
        return true;
    }


    /**
     * 取出数据，清空缓存数据
     */
    public final synchronized List<VideoCallBean> drainStats(){

        List<VideoCallBean> dataList = new ArrayList<VideoCallBean>();
        // 如果有错误码或事件，则不对pendingSamples进行聚合
        boolean hasErrorOrEvent = hasErrorOrEvent();
        // Snapshot whose size decides how many beans are polled at the end, so beans added during
        // the drain are not lost.
        List<VideoCallRealTimeDataBean> reportedBeans = new ArrayList<VideoCallRealTimeDataBean>(pendingDataBeans);

        // With no samples, pending beans go out alone in one bean marked as video send and stamped
        // with the configured room, user and frame size; with neither samples nor beans the result
        // is an empty list.
        if (pendingSamples == null || pendingSamples.isEmpty() ){
            // 发送错误码、连接事件数据
            if (! reportedBeans.isEmpty() ){
                VideoCallBean b = new VideoCallBean();
                b.mTimeStamp = System.currentTimeMillis();
                b.mRoomId = VideoCallConfig.getRoomId();
                b.mUserId = VideoCallConfig.getUserId();


                b.mVideoCallRealTimeDataBeans.addAll(reportedBeans);

                b.mPackets = 1;     // 错误码和事件个数设为1
                b.mPackageLost = 0;
                b.mFrameWidth = VideoCallConfig.frameWidth;
                b.mFrameHeight = VideoCallConfig.frameHeight;
                b.mMediaType = 1;   // 默认视频
                b.mTransferType = 1;    // 默认发送

                dataList.add(b);
                // The reset flag and the last records are left untouched on this path.
                removeReportedBeans(reportedBeans.size());
            }
            return dataList;
        }

        boolean hasFpsLessThreshold = false;
        VideoCallBean audioSend= null;
        VideoCallBean videoSend= null;
        VideoCallBean audioRecv= null;
        VideoCallBean videoRecv= null;

        // Only this many entries are later cleared from the front of pendingSamples; a record
        // whose direction is neither send nor receive, or whose media type is neither audio nor
        // video, adds nothing but is still removed.
        List<RtcStatsRecord> drainedSamples = new ArrayList<RtcStatsRecord>(pendingSamples);
        for (RtcStatsRecord r : drainedSamples){

            if (r == null)
                continue;

            if (r.getDirection().equals("send")){
                if (r.getMediaType().equals("audio")){

                    // 开始新的聚合
                    if (audioSend == null){
                        audioSend = new VideoCallBean();
                        audioSend.mTimeStamp = r.getTimestamp();
                        audioSend.mRoomId = r.getRoomId();
                        audioSend.mUserId = r.getUserId();

                        audioSend.mPackets = r.getPacketsSent();
                        audioSend.mPackageLost = r.getPacketsLost();
                        audioSend.mMediaType = 2;    // 音频
                        audioSend.mTransferType = 1;    // 默认发送

                    }
                    // 继续进行聚合
                    else{
                        audioSend.mPackets += packetDelta(r, lastAudioSend);
                        audioSend.mPackageLost += packetLostDelta(r, lastAudioSend);
                    }
                    // One real-time bean per record; its bitrate is measured against the previous
                    // record of the group, which can come from an earlier drain.
                    audioSend.mVideoCallRealTimeDataBeans.add(buildRealTimeData(r, lastAudioSend));

                    lastAudioSend = r;
                }
                else if (r.getMediaType().equals("video")){
                    if (videoSend == null){
                        videoSend = new VideoCallBean();
                        videoSend.mTimeStamp = r.getTimestamp();
                        videoSend.mRoomId = r.getRoomId();
                        videoSend.mUserId = r.getUserId();

                        videoSend.mPackets = r.getPacketsSent();
                        videoSend.mPackageLost = r.getPacketsLost();
                        videoSend.mMediaType = 1;    // 视频
                        videoSend.mTransferType = 1;    // 默认发送
                        videoSend.mFrameWidth = r.getFrameWidth();
                        videoSend.mFrameHeight = r.getFrameHeight();

                        // Pending event and error beans ride on the first video-send bean; if any
                        // has a positive code aggregation is skipped and they survive, otherwise
                        // aggregateBean folds them into the averages with the samples.
                        if (pendingDataBeans != null && !pendingDataBeans.isEmpty()){
                            videoSend.mVideoCallRealTimeDataBeans.addAll(reportedBeans);
                        }
                    }
                    else{
                        videoSend.mPackets += packetDelta(r, lastVideoSend);
                        videoSend.mPackageLost += packetLostDelta(r, lastVideoSend);

                        // The frame-rate check runs only on records after the first in a group;
                        // any video record at or below the configured threshold keeps per-sample
                        // detail in all four beans.
                        if (r.getFramesPerSecond() <= context.getConfig().getFpsThreshold()){
                            hasFpsLessThreshold = true;
                            AgentConfig.logger.debug("video send fps : " + r.getFramesPerSecond() );
                        }
                    }
                    videoSend.mVideoCallRealTimeDataBeans.add(buildRealTimeData(r, lastVideoSend));

                    lastVideoSend = r;
                }
            }
            else if (r.getDirection().equals("receive")){
                if (r.getMediaType().equals("audio")){

                    // 开始新的聚合
                    if (audioRecv == null){
                        audioRecv = new VideoCallBean();
                        audioRecv.mTimeStamp = r.getTimestamp();
                        audioRecv.mRoomId = r.getRoomId();
                        audioRecv.mUserId = r.getUserId();

                        audioRecv.mPackets = r.getPacketsReceived();
                        audioRecv.mPackageLost = r.getPacketsLost();
                        audioRecv.mMediaType = 2;    // 音频
                        audioRecv.mTransferType = 2;    // 接收

                    }
                    // 继续进行聚合
                    else{
                        audioRecv.mPackets += packetDelta(r, lastAudioRecv);
                        audioRecv.mPackageLost += packetLostDelta(r, lastAudioRecv);
                    }
                    audioRecv.mVideoCallRealTimeDataBeans.add(buildRealTimeData(r, lastAudioRecv));

                    lastAudioRecv = r;
                }
                else if (r.getMediaType().equals("video")){
                    if (videoRecv == null){
                        videoRecv = new VideoCallBean();
                        videoRecv.mTimeStamp = r.getTimestamp();
                        videoRecv.mRoomId = r.getRoomId();
                        videoRecv.mUserId = r.getUserId();

                        videoRecv.mPackets = r.getPacketsReceived();
                        videoRecv.mPackageLost = r.getPacketsLost();
                        videoRecv.mMediaType = 1;    // 视频
                        videoRecv.mTransferType = 2;    // 接收
                        videoRecv.mFrameWidth = r.getFrameWidth();
                        videoRecv.mFrameHeight = r.getFrameHeight();
                    }
                    else{
                        videoRecv.mPackets += packetDelta(r, lastVideoRecv);
                        videoRecv.mPackageLost += packetLostDelta(r, lastVideoRecv);

                        if (r.getFramesPerSecond() <= context.getConfig().getFpsThreshold()){
                            hasFpsLessThreshold = true;
                            AgentConfig.logger.debug("video recv fps : " + r.getFramesPerSecond() );
                        }
                    }
                    videoRecv.mVideoCallRealTimeDataBeans.add(buildRealTimeData(r, lastVideoRecv));

                    lastVideoRecv = r;
                }
            }
        }

        // 进行聚合：对RoundTripTime, Bitrate, FPS
        if (! hasFpsLessThreshold && ! hasErrorOrEvent) {
            audioSend = aggregateBean(audioSend);
            videoSend = aggregateBean(videoSend);
            audioRecv = aggregateBean(audioRecv);
            videoRecv = aggregateBean(videoRecv);
        }

        // Output order is video send, video receive, audio send, audio receive; groups with no
        // records are left out.
        if (videoSend != null)
            dataList.add(videoSend);
        if (videoRecv != null)
            dataList.add(videoRecv);
        if (audioSend != null )
            dataList.add(audioSend);
        if (audioRecv != null)
            dataList.add(audioRecv);


        // 清空缓存
        synchronized (pendingDataBeans) {
            // Both buffers drop only their snapshotted prefix, so items the looper thread adds
            // during this drain are reported next time.
            removeReportedBeans(reportedBeans.size());
        }
        synchronized (pendingSamples){
            // Locking the synchronized list makes the prefix removal a single step with respect to
            // a concurrent addAll.
            pendingSamples.subList(0, drainedSamples.size()).clear();
        }

        // After reportEventTwo the baselines are cleared, so the next drain seeds each group from
        // absolute counters and starts its bitrate at 0.
        if (needsReset){
            lastAudioSend = null;
            lastAudioRecv = null;
            lastVideoSend = null;
            lastVideoRecv = null;
            needsReset = false;
        }

        return dataList;
    }

    /**
     * 将RtcStatsRecord数据转换为VideoCallRealTimeDataBean
     */
    private static VideoCallRealTimeDataBean buildRealTimeData(RtcStatsRecord record, RtcStatsRecord lastRecord){
        if (record == null)
            return null;

        VideoCallRealTimeDataBean vd = new VideoCallRealTimeDataBean();
        vd.mTimeStamp = record.getTimestamp();

        // lastRrecord为空，Bitrate为0，直接返回
        if (lastRecord == null){
            vd.mBitrate = 0;
            return vd;
        }

        // Time difference between the two records, truncated to int; equal or reversed timestamps
        // give bitrate 0 instead of a division by zero.
        int diffSeconds = (int) (record.getTimestamp() - lastRecord.getTimestamp());
        if (diffSeconds <= 0) {
            vd.mBitrate = 0;
            return vd;
        }

        if (record.getDirection().equals("send")) {
            // Integer division first, then a left shift by 3 to multiply by 8: bytes 10000 then
            // 30000 with a difference of 2 give 20000 / 2 = 10000, then 80000.
            vd.mBitrate = ((record.getBytesSent() - lastRecord.getBytesSent()) / diffSeconds) << 3;    // bytes/sec --> bps

            // Round-trip time is copied only for send records; frame rate is copied for video in
            // both directions.
            vd.mRoundTripTime = record.getRoundTripTime();

            if (record.getMediaType().equals("video"))
                vd.mFramesPerSecond = record.getFramesPerSecond();
        }
        else if (record.getDirection().equals("receive")){
            vd.mBitrate = ((record.getBytesReceived() - lastRecord.getBytesReceived()) / diffSeconds) << 3;

            if (record.getMediaType().equals("video"))
                vd.mFramesPerSecond = record.getFramesPerSecond();
        }

        // A byte counter that went backwards gives a negative delta, which is reported as 0.
        if (vd.mBitrate < 0)
            vd.mBitrate = 0;

        return vd;
    }

    /**
     * Packets sent or received since lastR, which must not be null; callers use it only after a
     * group's first record. A drop such as 150 to 120 counts as 0, and a direction other than send
     * or receive adds 0.
     */
    private static int packetDelta(RtcStatsRecord r, RtcStatsRecord lastR){
        int diff = 0;
        if (r.getDirection().equals("send")){
            diff = r.getPacketsSent() - lastR.getPacketsSent();
        }
        else if (r.getDirection().equals("receive")){
            diff = r.getPacketsReceived() - lastR.getPacketsReceived();
        }
        return diff < 0 ? 0 : diff;
    }

    /**
     * Same clamping for lost packets, counted for either direction.
     */
    private static int packetLostDelta(RtcStatsRecord r, RtcStatsRecord lastR){
        int diff = r.getPacketsLost() - lastR.getPacketsLost();
        return  diff < 0 ? 0 : diff;
    }

    /**
     * 检查缓存数据中是否存在技术事件或错误码
     */
    private boolean hasErrorOrEvent(){

        if (pendingDataBeans == null || pendingDataBeans.isEmpty())
            return false;

        for (VideoCallRealTimeDataBean bi : pendingDataBeans){
            if (bi == null)
                continue;
            // Only positive codes count, so a bean whose error code and event are both 0 does not
            // stop aggregation.
            if (bi.mErrorCode > 0 || bi.mEvent > 0){
                return true;
            }
        }
        return false;
    }

    /**
     * 聚合，主要处理roundTripTime, bitrate, frameRate计算
     */
    private static VideoCallBean aggregateBean(VideoCallBean vb){
        if (vb == null)
            return null;

        List<VideoCallRealTimeDataBean> realtimeDataBeans = vb.mVideoCallRealTimeDataBeans;
        if (realtimeDataBeans == null || realtimeDataBeans.size() <= 0){
            return null;
        }

        int totalRoundTripTime = 0;
        int totalFps = 0;
        int totalBitrate = 0;
        // count is the list size, so the averages divide by the number of real-time beans,
        // including any event beans attached to the video-send bean.
        int count = realtimeDataBeans.size();


        for (VideoCallRealTimeDataBean rb : realtimeDataBeans){
            if (rb == null)
                continue;

            totalFps += rb.mFramesPerSecond;
            totalBitrate += rb.mBitrate;
            // Round-trip time is summed only for send beans, so receive averages keep it at 0.
            if (vb.mTransferType == 1)    // 发送
                totalRoundTripTime += rb.mRoundTripTime;
        }

        VideoCallRealTimeDataBean avgBean = new VideoCallRealTimeDataBean();
        avgBean.mTimeStamp = vb.mTimeStamp;
        avgBean.mCount = count;
        // Integer division truncates: bitrates 80000, 80000 and 90000 average to 250000 / 3 =
        // 83333.
        avgBean.mRoundTripTime = count > 0 ? totalRoundTripTime / count : totalRoundTripTime;   // 不四舍五入
        avgBean.mBitrate = count > 0 ? totalBitrate / count : totalBitrate;  // 不四舍五入
        avgBean.mFramesPerSecond = count > 0 ? totalFps / count : totalBitrate; // 不四舍五入

        // The bean's own list is replaced in place by the single average, whose mCount records how
        // many entries it stands for.
        vb.mVideoCallRealTimeDataBeans.clear();
        vb.mVideoCallRealTimeDataBeans.add(avgBean);

        return vb;
    }



    /**
     * Polls exactly count beans from the head; drainStats is synchronized and is the only caller,
     * so these are the snapshotted beans.
     */
    private void removeReportedBeans(int count){
        for (int i = 0; i < count; i++)
            pendingDataBeans.poll();
    }

    /**
     * 添加数据实体
     */
    public final void addDataBean(VideoCallRealTimeDataBean r){
        // Called on the looper thread through StatsHandler and emitEvent.
        if (pendingDataBeans != null){
            pendingDataBeans.add(r);
        }
    }

    /**
     * Report RtcStatsData
     */
    public static void submitSamples(List<RtcStatsRecord> samples){
        // Posts through the shared handler without checking that this module was started; if it
        // has not been, the batch is dropped.
        WebRtcHolder.instance.sendSamples(samples);
    }

    public static void reportEventOne(){
        WebRtcHolder.instance.sendEventOne();
    }

    public static void reportEventTwo(){
        WebRtcHolder.instance.sendEventTwo();
        // The flag is set even when the message is dropped, so the next drain with samples clears
        // the baselines regardless.
        needsReset = true;
    }


    /**
    *   Camera Events
    */
    public static void reportCameraEvent(int errorCode){
        WebRtcHolder.instance.sendCameraEvent(errorCode);
    }
    public static void reportCameraFacing(){
        WebRtcHolder.instance.sendCameraFacing();
    }

    public static void reportLocalVideoState(boolean enable){
        WebRtcHolder.instance.sendLocalVideoState(enable);
    }
    public static void reportRemoteVideoState(boolean enable){
        WebRtcHolder.instance.sendRemoteVideoState(enable);
    }


    public static void reportErrorCode(int code){
        // 未列出的错误码原样上报
        int errorCode = code;
        // Listed codes get 70000 added, so 404 becomes 70404 and 999 becomes 70999; unlisted
        // values such as 107 or 802 fall to the default and are sent unchanged.
        switch (code){
            case 999:
                errorCode = 70999;
                break;
            case 100:
                errorCode = 70100;
                break;
            case 101:
                errorCode = 70101;
                break;
            case 102:
                errorCode = 70102;
                break;

            case 103:
                errorCode = 70103;
                break;
            case 104:
                errorCode = 70104;
                break;
            case 105:
                errorCode = 70105;
                break;
            case 106:
                errorCode = 70106;
                break;
            case 108:
                errorCode = 70108;
                break;


            case 200:
                errorCode = 70200;
                break;
            case 201:
                errorCode = 70201;
                break;
            case 202:
                errorCode = 70202;
                break;
            case 203:
                errorCode = 70203;
                break;

            case 300:
                errorCode = 70300;
                break;
            case 301:
                errorCode = 70301;
                break;
            case 302:
                errorCode = 70302;
                break;
            case 303:
                errorCode = 70303;
                break;

            case 400:
                errorCode = 70400;
                break;
            case 401:
                errorCode = 70401;
                break;
            case 402:
                errorCode = 70402;
                break;
            case 403:
                errorCode = 70403;
                break;
            case 404:
                errorCode = 70404;
                break;
            case 405:
                errorCode = 70405;
                break;

            case 500:
                errorCode = 70500;
                break;
            case 501:
                errorCode = 70501;
                break;
            case 502:
                errorCode = 70502;
                break;
            case 503:
                errorCode = 70503;
                break;

            case 504:
                errorCode = 70504;
                break;
            case 505:
                errorCode = 70505;
                break;

            case 506:
                errorCode = 70506;
                break;

            case 507:
                errorCode = 70507;
                break;

            case 508:
                errorCode = 70508;
                break;

            case 509:
                errorCode = 70509;
                break;

            case 510:
                errorCode = 70510;
                break;

            case 600:
                errorCode = 70600;
                break;

            case 601:
                errorCode = 70601;
                break;

            case 602:
                errorCode = 70602;
                break;

            case 603:
                errorCode = 70603;
                break;

            case 700:
                errorCode = 70700;
                break;
            case 701:
                errorCode = 70701;
                break;
            case 702:
                errorCode = 70702;
                break;
            case 703:
                errorCode = 70703;
                break;
            case 704:
                errorCode = 70704;
                break;

            case 705:
                errorCode = 70705;
                break;
            case 706:
                errorCode = 70706;
                break;
            case 707:
                errorCode = 70707;
                break;
            case 708:
                errorCode = 70708;
                break;
            case 709:
                errorCode = 70709;
                break;

            case 800:
                errorCode = 70800;
                break;

            case 801:
                errorCode = 70801;
                break;

            case 803:
                errorCode = 70803;
                break;

            case 804:
                errorCode = 70804;
                break;

            case 805:
                errorCode = 70805;
                break;

            default:
                break;

        }


        // ErrorCode
        WebRtcHolder.instance.sendErrorCode(errorCode);
    }


}
