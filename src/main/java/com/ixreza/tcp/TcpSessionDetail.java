package com.ixreza.tcp;

import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.common.Record;

import java.nio.charset.StandardCharsets;

/**
 * One TCP session seen by the native hook; times in µs. Status: 1 connected, 2 connect failed,
 * 3 request data sent, 4 response data received. Session type 3 marks a TLS session. The headers
 * of a plain HTTP exchange are read from the first data sent and received.
 */
public final class TcpSessionDetail implements Record {
    private final int socketId;
    private final long startTime;
    private final long relativeStart;
    private final int localIp;
    private final int localPort;
    private final int remotePort;
    private String remoteIp;
    private int tid;
    private int pid;
    private long duration;
    private long elapsedTime;
    private int status;
    private int errorCode;
    private int resultCode;
    private short sessionType;
    private boolean closed;
    private int sslId;
    private int sslTime;
    private int handshakeWait;
    private int dataCount;
    private long sentBytes;
    private long receivedBytes;
    private long connectEnd;
    private long closeTime;
    private long sendStart, sendEnd, receiveStart, receiveEnd;
    private String requestHeader, responseHeader;

    public TcpSessionDetail(int socketId, long startTime, long relativeStart, int duration, int localIp, int localPort,
                            String remoteIp, int remotePort, int tid) {
        this.socketId = socketId;
        this.startTime = startTime;
        this.relativeStart = relativeStart;
        this.duration = duration;
        this.localIp = localIp;
        this.localPort = localPort;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.tid = tid;
    }

    @Override
    public int getType() {
        return 2;
    }

    public void onConnect(long timeUs, int err) {
        status = 1;
        errorCode = err;
    }

    public void onConnectEnd(long timeUs, int err) {
        connectEnd = timeUs;
        duration = timeUs - startTime;
        if (err == 0) {
            status = 1;
        } else {
            onConnectFailed(timeUs, err);
        }
    }

    public void onConnectFailed(long timeUs, int err) {
        status = 2;
        errorCode = err;
        duration = timeUs - startTime;
    }

    public void appendSend(int tid, long startUs, long endUs, byte[] data) {
        status = 3;
        dataCount++;
        sentBytes += data == null ? 0 : data.length;
        sendStart = sendStart == 0 ? startUs : sendStart;
        sendEnd = endUs;
        requestHeader = requestHeader == null ? httpHeader(data) : requestHeader;
    }

    public void appendReceive(int tid, long startUs, long endUs, byte[] data) {
        status = 4;
        dataCount++;
        receivedBytes += data == null ? 0 : data.length;
        receiveStart = receiveStart == 0 ? startUs : receiveStart;
        receiveEnd = endUs;
        responseHeader = responseHeader == null ? httpHeader(data) : responseHeader;
    }

    /** The header part of HTTP data, or null when the data holds none. */
    private static String httpHeader(byte[] data) {
        String text = data == null ? "" : new String(data, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        return end > 0 && text.contains("HTTP/") ? text.substring(0, end) : null;
    }

    /** A header's value, or "" when it is missing. */
    private static String headerValue(String header, String name) {
        for (String line : header == null ? new String[0] : header.split("\r\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "";
    }

    /** Closed by either side, or never connected. */
    public boolean isFinished() {
        return closeTime > 0 || status == 2;
    }

    /**
     * The session as a network result: the URL from a plain HTTP request line (else empty), the
     * phase times, the sizes and headers, and the HTTP status unless the socket failed.
     */
    public NetResultBean toNetResult() {
        NetResultBean result = new NetResultBean();
        String[] requestLine = requestHeader == null ? new String[0] : requestHeader.split("\r\n")[0].split(" ");
        if (requestLine.length > 1 && !isSsl()) {
            result.mRequestUrl = "http://" + headerValue(requestHeader, "Host") + requestLine[1];
        }
        String[] statusLine = responseHeader == null ? new String[0] : responseHeader.split(" ");
        result.mErrorId = errorCode != 0 || statusLine.length < 2 ? errorCode : StringUtils.toInt(statusLine[1]);
        result.mSubErrorId = resultCode;
        result.mSocketId = socketId;
        result.mTargetIp6 = remoteIp;
        result.mTargetPort = remotePort;
        result.mStartTimeUs = startTime;
        result.mEndTimeUs = closeTime > 0 ? closeTime : startTime + duration;
        result.mConnectTimeUs = (int) (connectEnd > 0 ? connectEnd - startTime : duration);
        result.mSslTimeUs = sslTime;
        result.mRequestTimeUs = (int) (sendEnd - sendStart);
        result.mResponseTimeUs = (int) (receiveStart > 0 ? receiveStart - sendEnd : 0);
        result.mDownloadTimeUs = (int) (receiveEnd - receiveStart);
        result.mRequestHeader = requestHeader == null ? "" : requestHeader;
        result.mRequestDataSize = (int) sentBytes;
        result.mResponseHeader = responseHeader == null ? "" : responseHeader;
        result.mResponseDataSize = (int) receivedBytes;
        result.mMimeType = headerValue(responseHeader, "Content-Type");
        result.mProtocolType = isSsl() ? 2 : 1;
        return result;
    }

    public void recordError(int elapsed, int err, byte[] data, int tid) {
        errorCode = err;
        elapsedTime = elapsed;
    }

    public void onClientClose(int tid, int err, long timeUs) {
        closeTime = timeUs;
        closed = true;
    }

    public void onServerClose(int tid, int err, long timeUs) {
        onClientClose(tid, err, timeUs);
    }

    public void recordSslHandshake(long startUs, long endUs, int err) {
        sessionType = 3;
        sslTime = (int) (endUs - startUs);
        errorCode = err;
    }

    /** Starts counting the session's data afresh, as when it turns into a TLS session. */
    public void resetParser() {
        dataCount = 0;
        sentBytes = 0;
        receivedBytes = 0;
        sendStart = sendEnd = receiveStart = receiveEnd = 0;
        requestHeader = responseHeader = null;
    }

    public void markClosed() { closed = true; }
    public boolean isClosed() { return closed; }
    public void setClosed(boolean closed) { this.closed = closed; }
    public boolean isSsl() { return sessionType == 3 || sslId != 0; }
    public int getStatus() { return status; }
    public int getDataCount() { return dataCount; }
    public int getSocketId() { return socketId; }
    public int getLocalPort() { return localPort; }
    public int getRemotePort() { return remotePort; }
    public long getStartTime() { return startTime; }
    public long getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public void setElapsedTime(long elapsedTime) { this.elapsedTime = elapsedTime; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public void setResultCode(int resultCode) { this.resultCode = resultCode; }
    public void setSessionType(short sessionType) { this.sessionType = sessionType; }
    public int getPid() { return pid; }
    public void setPid(int pid) { this.pid = pid; }
    public int getTid() { return tid; }
    public void setTid(int tid) { this.tid = tid; }
    public int getSslId() { return sslId; }
    public void setSslId(int sslId) { this.sslId = sslId; }
    public void setSslTime(int sslTime) { this.sslTime = sslTime; }
    public int getHandshakeWait() { return handshakeWait; }
    public void setHandshakeWait(int handshakeWait) { this.handshakeWait = handshakeWait; }
    public String getRemoteIp() { return remoteIp; }
    public void setRemoteIp(String remoteIp) { this.remoteIp = remoteIp; }
}
