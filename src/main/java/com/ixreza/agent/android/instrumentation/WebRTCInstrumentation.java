/*
 * Relays events from a video-call SDK into VideoCallMonitor and VideoCallConfig, and turns WebRTC
 * StatsReport arrays into RtcStatsRecord samples. Join, leave, camera, microphone, speaker,
 * network-type and error callbacks each forward to one VideoCallMonitor report method. setRoomID
 * and setPhone store non-empty values in VideoCallConfig, and onComplete later stamps them onto
 * every record it builds. onComplete keeps only reports of the configured ssrc type whose id
 * mentions send or recv, and builds one record per report from its name/value pairs.
 * mergeReceiveStats then sums the receive records per media type before everything goes to
 * VideoCallMonitor.submitSamples.
 */
package com.ixreza.agent.android.instrumentation;

import com.pingan.hapsdk.RTCStatsReport;
import com.pingan.hapsdk.StatsReport;
import com.pingan.pfmcbase.state.PFMCErrCode;
import com.pingan.pfmcwebrtclib.engine.HangupCode;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;
import com.ixreza.y.RtcStatsRecord;
import com.ixreza.x.VideoCallConfig;
import com.ixreza.x.VideoCallMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebRTCInstrumentation {

    /**
     * One logger is shared by all the static callbacks.
     */
    private static Logger logger = LogManager.getLogger();

    public static void joinMeeting(String roomId) {
        logger.logInfo("WebRTCInstrumentation joinMeeting : "+roomId);
        VideoCallMonitor.reportEventOne();
    }

    public static void leaveMeeting(HangupCode hangupCode) {
        logger.logInfo("WebRTCInstrumentation leaveMeeting : "+hangupCode.getCode());
        VideoCallMonitor.reportEventTwo();
    }

    /**
     * Always returns true, whatever netType is, after forwarding it to reportCameraEvent.
     */
    public static boolean setLocalNetType(int netType){
        VideoCallMonitor.reportCameraEvent(netType);
        return true;
    }

    //切换摄像头
    public static void switchCamera() {
        VideoCallMonitor.reportCameraFacing();
    }

    //麦克风开关
    public static void openMicrophone(boolean open) {
        VideoCallMonitor.reportLocalVideoState(open);
    }

    //扬声器开关
    public static void openSpeaker(boolean open) {
        VideoCallMonitor.reportRemoteVideoState(open);
    }
    //错误监听
    public static void onPFMCErrCode(PFMCErrCode pfmCErrCode, String errMsg) {
        if (pfmCErrCode != null) {
            VideoCallMonitor.reportErrorCode(pfmCErrCode.getCode());
        }
    }
    //房间号
    public static void setRoomID(String roomID) {
        // An empty value is ignored, which leaves the previously stored room id in place.
        if(!StringUtils.isEmpty(roomID)){
            VideoCallConfig.setRoomId(roomID);
        }
    }
    //用户手机号
    public static void setPhone(String phone) {
        // Stored as the user id, and an empty value leaves the earlier one in place.
        if(!StringUtils.isEmpty(phone)){
            VideoCallConfig.setUserId(phone);
        }
    }

    /**
     * Accepts RTCStatsReport callbacks without acting on them.
     */
    public static void onStatsDelivered(RTCStatsReport rtcStatsReport) {
    }

    //监听数据
    public static void onComplete(StatsReport[] reports) {
        try {
            if (!AgentConfig.getInstance().isEnabled()){
                return;
            }
            if (!AgentConfig.getInstance().isVideoMonitoringEnabled()) {
                return;
            }
            if (reports == null || reports.length <= 0) {
                return;
            }
            String id = "";
            String type = "";
            List<RtcStatsRecord> records = new ArrayList<>();
            for (StatsReport report : reports) {
                if ( report == null) {
                    continue;
                }
                id = report.id;
                type = report.type;
                if (StringUtils.isEmpty(id) || StringUtils.isEmpty(type)) {
                    continue;
                }
                // Only reports whose type equals VideoCallConfig.ssrcKey go on; every other report
                // type is skipped.
                if (!type.equals(VideoCallConfig.ssrcKey)) {
                    continue;
                }
                // An id containing both "send" and "recv" is handled as send, because the send
                // test comes first below.
                if (id.contains("send")||id.contains("recv")) {
                    if (report.values == null || report.values.length <= 0) {
                        continue;
                    }
                    // Entries with a null name or value are skipped because ConcurrentHashMap
                    // rejects nulls. When a name repeats, the later value overwrites the earlier
                    // one.
                    Map<String, String> tmpMap = new ConcurrentHashMap<>();
                    for (StatsReport.Value value : report.values) {
                        if (value == null || value.name == null || value.value == null) {
                            continue;
                        }
                        tmpMap.put(value.name, value.value);
                    }
                    if (tmpMap.isEmpty()){
                        logger.logInfo("WebRTCInstrumentation error tmpMap null");
                        continue;
                    }
                    RtcStatsRecord record = new RtcStatsRecord();
                    record.setUserId(VideoCallConfig.getUserId());
                    record.setRoomId(VideoCallConfig.getRoomId());
                    record.setTimestamp(VideoCallConfig.toLong(report.timestamp));
                    // A send record whose mediaType is neither audio nor video is still added,
                    // carrying only direction, ids and timestamp.
                    if (id.contains("send")) {
                        record.setDirection("send");
                        String mediaType = StringUtils.getString(tmpMap, "mediaType");
                        if (mediaType.equals("audio")) {
                            record.setMediaType("audio");
                            record.setBytesSent(VideoCallConfig.parseIntParam(tmpMap, "bytesSent"));
                            record.setPacketsSent(VideoCallConfig.parseIntParam(tmpMap, "packetsSent"));
                            record.setPacketsLost(VideoCallConfig.parseIntParam(tmpMap, "packetsLost"));
                            // The audio level is read with the integer parser and then cast to
                            // float.
                            record.setAudioLevel((float) VideoCallConfig.parseIntParam(tmpMap, "audioInputLevel"));
                            // Round-trip time is recorded only on send records; receive records
                            // never set it.
                            record.setRtt(VideoCallConfig.parseIntParam(tmpMap,"googRtt"));
                        } else if (mediaType.equals("video")) {
                            record.setMediaType("video");
                            record.setBytesSent(VideoCallConfig.parseIntParam(tmpMap, "bytesSent"));
                            record.setPacketsSent(VideoCallConfig.parseIntParam(tmpMap, "packetsSent"));
                            record.setPacketsLost(VideoCallConfig.parseIntParam(tmpMap, "packetsLost"));
                            record.setFrameHeight(VideoCallConfig.parseIntParam(tmpMap,"googFrameHeightSent"));
                            record.setFrameWidth(VideoCallConfig.parseIntParam(tmpMap,"googFrameWidthSent"));
                            record.setFrameRate(VideoCallConfig.parseIntParam(tmpMap,"googFrameRateSent"));
                            record.setRtt(VideoCallConfig.parseIntParam(tmpMap,"googRtt"));
                        }
                        records.add(record);
                    } else if (id.contains("recv")) {
                        record.setDirection("receive");
                        String mediaType = StringUtils.getString(tmpMap, "mediaType");
                        if (mediaType.equals("audio")) {
                            record.setMediaType("audio");
                            record.setBytesReceived(VideoCallConfig.parseIntParam(tmpMap, "bytesReceived"));
                            record.setPacketsReceived(VideoCallConfig.parseIntParam(tmpMap, "packetsReceived"));
                            record.setPacketsLost(VideoCallConfig.parseIntParam(tmpMap, "packetsLost"));
                            record.setAudioLevel((float) VideoCallConfig.parseIntParam(tmpMap, "audioOutputLevel"));
                        } else if (mediaType.equals("video")) {
                            record.setMediaType("video");
                            record.setBytesReceived(VideoCallConfig.parseIntParam(tmpMap, "bytesReceived"));
                            record.setPacketsReceived(VideoCallConfig.parseIntParam(tmpMap, "packetsReceived"));
                            record.setPacketsLost(VideoCallConfig.parseIntParam(tmpMap, "packetsLost"));
                            record.setFrameHeight(VideoCallConfig.parseIntParam(tmpMap,"googFrameHeightReceived"));
                            record.setFrameWidth(VideoCallConfig.parseIntParam(tmpMap,"googFrameWidthReceived"));
                            record.setFrameRate(VideoCallConfig.parseIntParam(tmpMap,"googFrameRateReceived"));
                        }
                        // A receive record is kept only when both bytesReceived and getPackets()
                        // are above zero, so a stream reporting 0 bytes is left out.
                        if (record.getBytesReceived()>0&&record.getPackets()>0){
                            records.add(record);
                        }
                    }
                }
            }
            List<RtcStatsRecord> statsRecords = mergeReceiveStats(records);
            VideoCallMonitor.submitSamples(statsRecords);
        } catch (Exception e) {

        }
    }

    /**
     * Send records pass through in their original order. The first receive record of each media
     * type becomes an accumulator, and later ones of the same type add their bytes, packets and
     * lost packets into it, plus frame rate for video. For example, video receives of 1000 bytes,
     * 10 packets, 15 fps and 500 bytes, 4 packets, 15 fps merge into 1500, 14 and 30. The first
     * record is changed in place and keeps its own frame size. Receive records of any other media
     * type are dropped.
     */
    private static List<RtcStatsRecord> mergeReceiveStats(List<RtcStatsRecord> records){
        List<RtcStatsRecord> merged = new ArrayList<>();
        // Empty input returns an empty list without adding any accumulator.
        if (records.size()<=0){
            return merged;
        }
        RtcStatsRecord audioR = null,videoR = null;
        int videos = 0,audios = 0;
        for (RtcStatsRecord rt : records) {
            if (rt==null){continue;}
            if (rt.getDirection().equals("send")){
                merged.add(rt);
                continue;
            }
            if (rt.getDirection().equals("receive")){
                if (rt.getMediaType().equals("video")){
                    if (videos==0){
                        videoR = rt;
                    }else {
                        videoR.setBytesReceived(videoR.getBytesReceived()+rt.getBytesReceived());
                        videoR.setPacketsReceived(videoR.getPackets()+rt.getPackets());
                        videoR.setPacketsLost(videoR.getPacketsLost()+rt.getPacketsLost());
                        videoR.setFrameRate(videoR.getFrameRate()+rt.getFrameRate());
                    }
                    videos++;
                }else if (rt.getMediaType().equals("audio")){
                    if (audios==0){
                        audioR = rt;
                    }else {
                        audioR.setBytesReceived(audioR.getBytesReceived()+rt.getBytesReceived());
                        audioR.setPacketsReceived(audioR.getPackets()+rt.getPackets());
                        audioR.setPacketsLost(audioR.getPacketsLost()+rt.getPacketsLost());
                    }
                    audios++;
                }
            }
        }
        // The audio accumulator and then the video one are appended after all send records.
        merged.add(audioR);
        merged.add(videoR);
        return merged;
    }
    
}
