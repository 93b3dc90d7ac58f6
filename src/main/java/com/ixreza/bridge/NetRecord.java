package com.ixreza.bridge;

/**
 * One request reported by the Flutter side; times in ms.
 */
public final class NetRecord {
    public String type;
    public String url;
    public String contentLength;
    public int code;
    public int errorCode;
    public long requestStartTime;
    public long requestEndTime;
    public long responseStartTime;
    public long responseEndTime;
}
