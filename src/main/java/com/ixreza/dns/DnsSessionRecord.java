/*
 * Keeps one DNS lookup's timing, host, resolved ip and error code in final fields set by the
 * constructor. Thread id, process id and CNAME list are filled in later through setters.
 */
package com.ixreza.dns;

import com.ixreza.common.Record;

/**
 * One DNS lookup seen by the native hook; times in µs.
 */
public final class DnsSessionRecord implements Record {
    private final long startTimeUs;
    private final long relativeStartUs;
    private final long dnsTimeUs;
    private final String host;
    private final String ip;
    private final int errorCode;
    /**
     * tid and pid stay 0, and cnames stays null, until their setters are called.
     */
    private int tid;
    private int pid;
    private String[] cnames;

    public DnsSessionRecord(long startTimeUs, long relativeStartUs, long dnsTimeUs, String host, String ip, int errorCode) {
        this.startTimeUs = startTimeUs;
        this.relativeStartUs = relativeStartUs;
        this.dnsTimeUs = dnsTimeUs;
        this.host = host;
        this.ip = ip;
        this.errorCode = errorCode;
    }

    @Override
    public int getType() {
        // Every instance reports type code 1.
        return 1;
    }

    public void setTid(int tid) { this.tid = tid; }
    public void setPid(int pid) { this.pid = pid; }
    /**
     * Keeps the array reference as given, so getCnames returns that same array.
     */
    public void setCnames(String[] cnames) { this.cnames = cnames; }
    public String getHost() { return host; }
    public String getIp() { return ip; }
    public long getDnsTimeUs() { return dnsTimeUs; }
    public String[] getCnames() { return cnames; }
}
