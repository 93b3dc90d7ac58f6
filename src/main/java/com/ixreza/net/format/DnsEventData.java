/*
 * Holds one DNS lookup event as final values. Start and end are each split into seconds and a
 * microsecond part, and the event also carries pid, tid, a type, an error code and message,
 * hostname, ip and a background flag. The getters return the fields unchanged, without conversion.
 */
package com.ixreza.net.format;

/**
 * A DNS lookup event as the native network hook delivers it; times are seconds plus microseconds.
 */
public class DnsEventData {
    /**
     * A full time is sec × 1,000,000 + usec. For example, 12 s plus 500000 µs gives 12,500,000 µs,
     * and the lookup duration is end minus start.
     */
    private final int start_sec, start_usec, end_sec, end_usec, pid, tid, type, errCode;
    private final String hostname, ip, errMsg;
    private final boolean background;

    public DnsEventData(int start_sec, int start_usec, int end_sec, int end_usec, int pid, int tid, int type, int errCode,
                        String hostname, String ip, String errMsg, boolean background) {
        this.start_sec = start_sec;
        this.start_usec = start_usec;
        this.end_sec = end_sec;
        this.end_usec = end_usec;
        this.pid = pid;
        this.tid = tid;
        this.type = type;
        this.errCode = errCode;
        this.hostname = hostname;
        this.ip = ip;
        this.errMsg = errMsg;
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
    public String getHostname() { return hostname; }
    public String getIp() { return ip; }
    public String getErrMsg() { return errMsg; }
    public boolean isBackground() { return background; }
}
