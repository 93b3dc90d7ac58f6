/*
 * Process-wide mutable settings kept in static fields: the room id, user id and frame size stamp
 * the event-only report that VideoCallMonitor.drainStats builds when it has no samples, and two
 * helpers delegate parsing to StringUtils.
 */
package com.ixreza.x;

import com.ixreza.agent.android.util.StringUtils;

import java.util.Map;

public final class VideoCallConfig {
    // 视频通话的发送视频的长宽
    public static int frameWidth = 480;
    public static int frameHeight = 640;
    public static String ssrcKey = "ssrc";
    /**
     * These placeholder ids stay in effect until setRoomId or setUserId is called.
     */
    private static String roomId = "ROOM_ID_UNKNOWN";
    private static String userId = "USER_ID_UNKNOWN";

    public static String getRoomId() {
        return roomId;
    }

    public static void setRoomId(String roomId) {
        VideoCallConfig.roomId = roomId;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        VideoCallConfig.userId = userId;
    }

    public static int parseIntParam(Map<String, String> params, String paramName) {
        String val = StringUtils.getMapValue(params, paramName);
        return StringUtils.toInt(val);
    }

    public static long toLong(double d){
        return StringUtils.toLong(d);
    }
}
