package com.ixreza.y;

/**
 * One WebRTC stats sample for one direction ("send"/"receive") and media type ("audio"/"video").
 * The frame rate, round-trip time and received packets are also read as framesPerSecond,
 * roundTripTime and packets.
 */
public class RtcStatsRecord {
    private String userId;
    private String roomId;
    private String direction;
    private String mediaType;
    private long timestamp;
    private int bytesSent;
    private int bytesReceived;
    private int packetsSent;
    private int packetsReceived;
    private int packetsLost;
    private int frameWidth;
    private int frameHeight;
    private int frameRate;
    private int rtt;
    private float audioLevel;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getRoomId() { return roomId; }
    public void setRoomId(String roomId) { this.roomId = roomId; }
    public String getDirection() { return direction; }
    public void setDirection(String direction) { this.direction = direction; }
    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public int getBytesSent() { return bytesSent; }
    public void setBytesSent(int bytesSent) { this.bytesSent = bytesSent; }
    public int getBytesReceived() { return bytesReceived; }
    public void setBytesReceived(int bytesReceived) { this.bytesReceived = bytesReceived; }
    public int getPacketsSent() { return packetsSent; }
    public void setPacketsSent(int packetsSent) { this.packetsSent = packetsSent; }
    public int getPacketsReceived() { return packetsReceived; }
    public int getPackets() { return packetsReceived; }
    public void setPacketsReceived(int packetsReceived) { this.packetsReceived = packetsReceived; }
    public int getPacketsLost() { return packetsLost; }
    public void setPacketsLost(int packetsLost) { this.packetsLost = packetsLost; }
    public int getFrameWidth() { return frameWidth; }
    public void setFrameWidth(int frameWidth) { this.frameWidth = frameWidth; }
    public int getFrameHeight() { return frameHeight; }
    public void setFrameHeight(int frameHeight) { this.frameHeight = frameHeight; }
    public int getFrameRate() { return frameRate; }
    public int getFramesPerSecond() { return frameRate; }
    public void setFrameRate(int frameRate) { this.frameRate = frameRate; }
    public int getRoundTripTime() { return rtt; }
    public void setRtt(int rtt) { this.rtt = rtt; }
    public void setAudioLevel(float audioLevel) { this.audioLevel = audioLevel; }
}
