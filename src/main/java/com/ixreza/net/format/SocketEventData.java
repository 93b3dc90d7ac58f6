/*
 * Carries one socket event from the native network hook as plain values; only the remote address
 * can be changed after construction, through setRemoteIP.
 */
package com.ixreza.net.format;

/**
 * A socket event (connect, send, receive, close, TLS) as the native network hook delivers it;
 * times are seconds plus microseconds, content is the bytes sent or received.
 */
public class SocketEventData {
    /**
     * Each time is split into whole seconds and microseconds, so a duration needs both parts:
     * start 10 s 900000 µs and end 11 s 100000 µs give 200000 µs.
     */
    private final int start_sec, start_usec, end_sec, end_usec, pid, tid, type, errCode;
    /**
     * The local address is held as an int, while the remote one is a String.
     */
    private final int socketId, localIP, localPort, remotePort;
    /**
     * Not final, so that setRemoteIP can replace the address after the event is built.
     */
    private String remoteIP;
    /**
     * The array is stored and returned as given, without a copy, so a change made through
     * getContent shows in this event.
     */
    private final byte[] content;
    private final boolean background;

    public SocketEventData(int start_sec, int start_usec, int end_sec, int end_usec, int pid, int tid, int type, int errCode,
                           int socketId, int localIP, int localPort, String remoteIP, int remotePort, byte[] content,
                           boolean background) {
        this.start_sec = start_sec;
        this.start_usec = start_usec;
        this.end_sec = end_sec;
        this.end_usec = end_usec;
        this.pid = pid;
        this.tid = tid;
        this.type = type;
        this.errCode = errCode;
        this.socketId = socketId;
        this.localIP = localIP;
        this.localPort = localPort;
        this.remoteIP = remoteIP;
        this.remotePort = remotePort;
        this.content = content;
        this.background = background;
    }

    public int getStart_sec() { return start_sec; }
    public int getStart_usec() { return start_usec; }
    public int getEnd_sec() { return end_sec; }
    public int getEnd_usec() { return end_usec; }
    public int getPid() { return pid; }
    public int getTid() { return tid; }
    public int getType() { return type; }
    public int getErrCode() { return errCode; }
    public int getSocketId() { return socketId; }
    public int getLocalIP() { return localIP; }
    public int getLocalPort() { return localPort; }
    public int getRemotePort() { return remotePort; }
    public String getRemoteIP() { return remoteIP; }
    public void setRemoteIP(String remoteIP) { this.remoteIP = remoteIP; }
    public byte[] getContent() { return content; }
    public boolean isBackground() { return background; }
}
