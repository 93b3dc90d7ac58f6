/*
 * Holds one observed request: host, resolved IP, port, URL and start time in microseconds. It also
 * carries a flag that HttpReqCollector sets once a DNS or connect result has claimed the request.
 */
package com.ixreza.urlcollect;

public final class HttpReqInfo {
    // 被请求的主域。默认值：null
    private String host;
    // 被请求的目标域名解析出来的IP。默认值：null
    private String targetIp;
    // 被请求的目标端口号。默认值：0
    private int targetPort;
    // 请求的url
    private String reqUrl;
    // 请求的开始时间（us）。默认值：0
    private long startTimeUs;
    // 是否已被匹配
    private boolean matched = false;

    /**
     * matched starts false, and no method changes any other field after construction.
     */
    public HttpReqInfo(String mHost, String mIp, int mPort,
                       String mUrl, long mStartUs) {
        this.host = mHost;
        this.targetIp = mIp;
        this.targetPort = mPort;
        this.reqUrl = mUrl;
        this.startTimeUs = mStartUs;
        this.matched = false;
    }

    public String getHost() {
        return this.host;
    }

    public String getTargetIp() {
        return this.targetIp;
    }

    public int getTargetPort() {
        return this.targetPort;
    }

    /**
     * A null URL reads as an empty string, so callers never get null here.
     */
    public String getReqUrl() {
        return null == this.reqUrl ? "" : this.reqUrl;
    }

    public long getStartTimeUs() {
        return this.startTimeUs;
    }

    public boolean isMatched() {
        return this.matched;
    }

    public void markMatched(boolean isMatched) {
        this.matched = true;
    }

    /**
     * This is the text that addPending writes to the debug log when logging is on.
     */
    @Override
    public String toString() {
        return "HttpReqInfo [mHost=" + host + ", mTargetIp="
                + targetIp + ", mTargetPort=" + targetPort + ", mReqUrl="
                + reqUrl + ", mStartReqTimeUs=" + startTimeUs + ", mMatched=" + matched + "]";
    }
}
