/*
 * Turns timed DNS and socket events into DnsSessionRecord and TcpSessionDetail records kept in one
 * shared list, and later hands finished TCP sessions out as NetResultBean results. Producers call
 * sendDnsEvent or sendSocketEvent, which post the event to a Handler on a dedicated looper thread
 * with message code 0 or 1. handleDnsEvent and handleSocketEvent parse events into the list. The
 * socket path finds the matching session by local port, socket id, SSL id or thread id, and
 * creates one when a connect or send arrives first. startHandler must run before events are
 * accepted, and once stopHandler has quit the looper, sends return false. takeResults pairs each
 * finished session with the DNS lookup for its remote address and removes both from the list.
 */
package com.ixreza.dispatch;

import android.os.Handler;

import com.ixreza.common.HostnameUtil;
import com.ixreza.common.Record;
import com.ixreza.dns.DnsSessionRecord;
import com.ixreza.tcp.TcpSessionDetail;
import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.net.backup.BackupRecorder;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.agent.android.util.NamedLooperThread;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.net.format.DnsEventData;
import com.ixreza.net.format.SocketEventData;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;
import com.ixreza.urlcollect.HttpReqCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All event timestamps are turned into microseconds as sec * 1000000 + usec; for example 5 s and
 * 250 µs become 5000250. Records of type 1 are treated as DnsSessionRecord and records of type 2
 * as TcpSessionDetail in every search and in takeResults.
 */
public class NetDataHandler {

    /**
     * Assigned by the private constructor, which both constructors go through.
     */
    private Logger logger = null;

    /**
     * Created unstarted by the constructor. startHandler starts it, or replaces it once it has
     * terminated, and stopHandler sets it to null when the looper quits, which is what makes the
     * send methods refuse new events.
     */
    private LooperThread looperThread;

    /**
     * Bound to the looper thread's Looper by startHandler; it stays set after stopHandler, which
     * is why the senders also check the thread.
     */
    private Handler handler;

    /**
     * Holds DNS lookups and TCP sessions in arrival order, newest last, which is why every search
     * below scans from the end. Its copy-on-write iteration lets takeResults remove entries inside
     * for-each loops, and getRecords hands out this same list.
     */
    private List<Record> records = new CopyOnWriteArrayList<>();

    /**
     * Earliest DNS start time seen since startHandler, in microseconds; 0 means none yet. New TCP
     * sessions store their start relative to it, so before any DNS event their relative start
     * equals the absolute one.
     */
    private long baseTimeUs;

    /**
     * Wall-clock time of the last startHandler, in microseconds but only at millisecond
     * resolution.
     */
    private long startTimeUs;

    public static NetDataHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Resets the DNS base time and start stamp, starts the looper thread and binds a
     * DispatchHandler to its Looper. A missing or terminated thread is replaced first, because a
     * Java thread cannot be started twice. Thread.start on an already started thread throws
     * IllegalThreadStateException, which the catch turns into a false return with the handler left
     * as it was. Returns true once the handler is bound.
     */
    public final boolean startHandler() {
        this.baseTimeUs = 0;
        this.startTimeUs = System.currentTimeMillis() * 1000;
        try {
            if (this.looperThread == null || this.looperThread.getState() == Thread.State.TERMINATED) {
                this.looperThread = new NamedLooperThread("NetDataHandler");
            }
            this.looperThread.start();
            boolean debug = AgentConfig.getInstance().debugEnabled.get();
            if (debug) {
                this.logger.debug("Net started successed!");
            }
        } catch (Throwable e) {
            this.logger.error("NetDataHandler startHandler", e);
            return false;
        }

        if (!this.looperThread.isAlive()) {
            this.looperThread.start();
        }
        // Message code 0 carries DNS data and 1 socket data; the send and remove methods below use
        // the same codes.
        this.handler = new DispatchHandler(this, this.looperThread.getLooper());
        return true;
    }

    /**
     * Acts only if a handler was ever bound. The thread reference is cleared only when quitLooper
     * reports success, after which sends fail and the next startHandler builds a fresh thread. The
     * handler reference is kept.
     */
    public final void stopHandler() {
        if (this.handler != null && this.looperThread != null && this.looperThread.quitLooper()) {
            this.looperThread = null;
        }
    }

    /**
     * Queues the DNS event as message code 0. Returns false without queuing when no handler was
     * bound or the thread was cleared or has died, otherwise the result of Handler.sendMessage.
     */
    final boolean sendDnsEvent(DnsEventData dnsEventData) {
        if (this.handler == null) {
            return false;
        }
        // The field is read once into a local so a concurrent stopHandler cannot null it between
        // the null check and the alive check.
        LooperThread thread = this.looperThread;
        if (thread == null || !thread.isAlive()) {
            return false;
        }
        return this.handler.sendMessage(this.handler.obtainMessage(0, dnsEventData));
    }

    /**
     * Same checks as sendDnsEvent, queuing with message code 1.
     */
    final boolean sendSocketEvent(SocketEventData socketEventData) {
        if (this.handler == null) {
            return false;
        }
        LooperThread thread = this.looperThread;
        if (thread == null || !thread.isAlive()) {
            return false;
        }
        return this.handler.sendMessage(this.handler.obtainMessage(1, socketEventData));
    }

    /**
     * Drops queued socket events (code 1) not yet handled; the handler is read into a local for
     * the same reason as the thread in the senders.
     */
    final void removeSocketMessages() {
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    /**
     * Drops queued DNS events (code 0) not yet handled.
     */
    final void removeDnsMessages() {
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeMessages(0);
        }
    }

    /**
     * Returns the live list itself, not a copy, so callers see the records the handlers add and
     * takeResults removes.
     */
    public final List<Record> getRecords() {
        return this.records;
    }

    /**
     * Records one DNS lookup. The event goes to BackupRecorder first when backup is on, even if it
     * is skipped afterwards. A null event, an empty or blank hostname, or an ignored host adds
     * nothing, and any exception while parsing is printed and the event dropped.
     */
    public final void handleDnsEvent(Object obj) {
        if (obj != null) {
            DnsEventData dnsEventData = (DnsEventData) obj;
            if (AgentConfig.getInstance().backupEnabled.get()) {
                BackupRecorder.getInstance().addDnsEvent(dnsEventData);
            }
            try {
                String hostname = dnsEventData.getHostname();
                String str = "";
                String[] strArr = null;
                if (hostname != null && hostname.trim().length() != 0) {
                    // Hostnames carrying CNAME info look like "host(CNAME:a#b)"
                    if (hostname.contains("CNAME:")) {
                        // The alias text starts two characters past the first colon and stops
                        // before the last character, then is split on '#'. For "host(CNAME: a#b)"
                        // the colon is at index 10, so the text is "a#b", the aliases are {"a",
                        // "b"} and the hostname becomes "host". With two or fewer characters after
                        // the colon no aliases are kept. A hostname without "(" makes substring
                        // throw, and the catch drops the event.
                        int indexOf = hostname.indexOf(":");
                        if (hostname.length() > indexOf + 3) {
                            str = hostname.substring(indexOf + 2, hostname.length() - 1);
                        }
                        hostname = hostname.substring(0, hostname.indexOf("("));
                        if (!"".equals(str)) {
                            strArr = str.split("#");
                        }
                    }

                    // Ignored hosts leave no record and do not move baseTimeUs.
                    if (!HostnameUtil.isIgnored(hostname)) {

                        // The smallest lookup start seen becomes baseTimeUs, the zero point for
                        // the relative starts of this and later records.
                        long startTime = (dnsEventData.getStart_sec() * 1000000L) + dnsEventData.getStart_usec();
                        if (this.baseTimeUs == 0 || startTime < this.baseTimeUs) {
                            this.baseTimeUs = startTime;
                        }

                        if (hostname != null && hostname.length() > 0) {
                            // Lookup duration is end minus start in microseconds. A negative value
                            // or one over 60000000 (60 s) is logged and replaced with 1000; that
                            // stored time is what takeResults later copies into a session's DNS
                            // time.
                            long start_sec = dnsEventData.getEnd_sec() * 1000000L;
                            long start_usec = dnsEventData.getEnd_usec();
                            long dnsTime = ((start_sec + start_usec) - startTime);
                            if (dnsTime < 0 || dnsTime > 60000000) {
                                this.logger.debug("异常 dnsTime:" + dnsTime);
                                dnsTime = 1000;
                            }

                            // The record keeps the bare hostname and the aliases set below.
                            // takeResults later matches lookups to sessions by the record's
                            // getIp().
                            DnsSessionRecord dnsSessionRecord = new DnsSessionRecord(startTime, startTime - this.baseTimeUs, dnsTime, hostname, dnsEventData.getIp(), dnsEventData.getErrCode());
                            dnsSessionRecord.setTid(dnsEventData.getTid());
                            dnsSessionRecord.setPid(dnsEventData.getPid());
                            dnsEventData.getErrMsg();
                            dnsEventData.isBackground();
                            dnsSessionRecord.setCnames(strArr);

                            boolean debug = AgentConfig.getInstance().debugEnabled.get();
                            if (debug) {
                                this.logger.debug("hostname:" + dnsEventData.getHostname() + ",cname:" + str);
                            }
                            this.records.add(dnsSessionRecord);
                        }
                        return;
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies one socket event to its TCP session, choosing the action by type code. Types 2, 3
     * and 24 open a new session and 4 and 32 go to handleConnectEnd. Six types append sent data
     * and six append received data. Types 9 and 23 close a session, 22 records an error, 25 and 26
     * give a session its SSL id, 27 to 29 record handshake timing, and 30 and 31 append SSL
     * payload. Types 0, 1, 10, 11, 16 and 17 are ignored.
     */
    public final void handleSocketEvent(Object obj) {
        if (obj != null) {
            try {
                SocketEventData socketEventData = (SocketEventData) obj;
                // The backup copy is taken before any filtering, so events dropped below are still
                // passed to BackupRecorder.
                if (AgentConfig.getInstance().backupEnabled.get()) {
                    BackupRecorder.getInstance().addSocketEvent(socketEventData);
                }
                int errCode = socketEventData.getErrCode();
                // Events with error code 113 stop here, before address normalization, leaving only
                // a debug trace.
                if (errCode == 113) {
                    boolean debug = AgentConfig.getInstance().debugEnabled.get();
                    if (debug) {
                        this.logger.debug("NetDataHandler" + socketEventData.getSocketId() + ",113 will return! FlutterErrCode:" + errCode + "localPort" + socketEventData.getLocalPort() + ", targetIp:" + socketEventData.getRemoteIP() + " , targetPort " + socketEventData.getRemotePort() + " type: " + socketEventData.getType());
                    }
                    return;
                }
                // Mapped IPv4 addresses are reduced to dotted form before any session stores or
                // compares the address.
                socketEventData.setRemoteIP(normalizeIp(socketEventData.getRemoteIP()));
                switch (socketEventData.getType()) {
                    case 0:
                    case 1:
                    case 10:
                    case 11:
                    case 16:
                    case 17:
                        return;
                    case 2:
                    case 3:
                    case 24: {
                        int localPort = socketEventData.getLocalPort();
                        int remotePort = socketEventData.getRemotePort();
                        String remoteIP = socketEventData.getRemoteIP();
                        // A connect lacking either port or the remote address is ignored.
                        if (localPort != 0 && remotePort != 0 && !StringUtils.isEmpty(remoteIP)) {
                            int socketId = socketEventData.getSocketId();
                            int connectType = socketEventData.getType();
                            int connectErrCode = socketEventData.getErrCode();
                            // A failed type 3 connect for a socket that already has a session,
                            // open or closed, does not start another. The code is written to the
                            // existing session only while it is open with status 1, and the event
                            // ends there either way.
                            if (connectType == 3 && connectErrCode > 0) {
                                TcpSessionDetail existingSession = findSessionByPortSocket(localPort, socketId, false);
                                if (existingSession != null) {
                                    if (!existingSession.isClosed() && existingSession.getStatus() == 1) {
                                        existingSession.setErrorCode(connectErrCode);
                                        existingSession.setResultCode(connectErrCode);
                                    }
                                    return;
                                }
                            }
                            // A session still open on the same port and socket is closed first, so
                            // when the port is reused the open-only lookups skip the old session
                            // and reach the new one.
                            TcpSessionDetail openSession = findSessionByPortSocket(localPort, socketId, true);
                            if (openSession != null) {
                                openSession.markClosed();
                                debugPrint("Socket ResultRecordClosed, setClosed!");
                            }
                            // For these types createSessionDetail appends the new session to the
                            // records. Type 3 reports a failed connect, type 2 calls onConnectEnd
                            // and returns, and type 24 calls onConnect, each with the event's end
                            // time in microseconds.
                            long connectTime = (socketEventData.getEnd_sec() * 1000000L) + socketEventData.getEnd_usec();
                            TcpSessionDetail newSession = createSessionDetail(socketEventData);
                            if (connectType == 3) {
                                newSession.onConnectFailed(connectTime, connectErrCode);
                            } else {
                                if (connectType != 24) {
                                    newSession.onConnectEnd(connectTime, connectErrCode);
                                    return;
                                }
                                newSession.onConnect(connectTime, connectErrCode);
                            }
                        }
                        return;
                    }
                    case 4:
                    case 32:
                        handleConnectEnd(socketEventData);
                        return;
                    case 5:
                    case 6:
                    case 12:
                    case 14:
                    case 18:
                    case 20:
                        // getTcpSessionDetail creates a session when a send arrives for an unknown
                        // socket and returns null for a closed one. Data is dropped when there is
                        // no session or its error code is set. Plain data on an SSL session is
                        // skipped; SSL sessions get payload through types 30 and 31 instead.
                        TcpSessionDetail sendSession = getTcpSessionDetail(socketEventData);
                        if (sendSession == null || sendSession.getErrorCode() != 0) {
                            debugPrint(new StringBuilder("Socket TcpSendData, give up! may serversocket msg, socketid:").append(socketEventData.getLocalPort()).append(" local port:").append(socketEventData.getSocketId()).append(" data size:").append(socketEventData.getContent() != null ? socketEventData.getContent().length : 0).append(", errId:").append(socketEventData.getErrCode()).toString());
                            return;
                        } else if (!sendSession.isSsl()) {
                            sendSession.appendSend(socketEventData.getTid(), (socketEventData.getStart_sec() * 1000000L) + socketEventData.getStart_usec(), (socketEventData.getEnd_sec() * 1000000L) + socketEventData.getEnd_usec(), socketEventData.getContent());
                            return;
                        } else {
                            return;
                        }
                    case 7:
                    case 8:
                    case 13:
                    case 15:
                    case 19:
                    case 21:
                        // Error code 111 on a receive is handled as the end of a connect.
                        // Otherwise the payload goes to the newest open session on this port and
                        // socket; unlike a send, a receive of these types never creates a session.
                        if (errCode == 111) {
                            debugPrint("TCP_RECV Connection refused! errorCode 111, localPort:" + socketEventData.getLocalPort() + " targetIp:" + socketEventData.getRemoteIP());
                            handleConnectEnd(socketEventData);
                            return;
                        } else {
                            int localPort = socketEventData.getLocalPort();
                            int socketId = socketEventData.getSocketId();
                            TcpSessionDetail findSessionByPortSocket = findSessionByPortSocket(localPort, socketId, true);
                            if (findSessionByPortSocket != null) {
                                if (!findSessionByPortSocket.isSsl()) {
                                    findSessionByPortSocket.appendReceive(socketEventData.getTid(), (socketEventData.getStart_sec() * 1000000L) + socketEventData.getStart_usec(), (socketEventData.getEnd_sec() * 1000000L) + socketEventData.getEnd_usec(), socketEventData.getContent());
                                }
                                return;
                            }
                            debugPrint("Socket TcpReceiveData, give up! socketid:" + socketId + " local port:" + localPort);
                            return;
                        }
                    case 9:
                    case 23:
                        int localPort2 = socketEventData.getLocalPort();
                        int socketId2 = socketEventData.getSocketId();
                        // Close events also match on the event's pid and find closed sessions too.
                        // A session in status 1 gets error code 652 and one in status 3 gets 653,
                        // each taking the event's code as its result code. Sessions in any other
                        // status keep their error code.
                        TcpSessionDetail findSessionByPortSocketPid = findSessionByPortSocketPid(localPort2, socketId2, false, socketEventData.getPid());
                        if (findSessionByPortSocketPid != null) {
                            if (findSessionByPortSocketPid.getStatus() == 1) {
                                findSessionByPortSocketPid.setErrorCode(652);
                                findSessionByPortSocketPid.setResultCode(socketEventData.getErrCode());
                            } else if (findSessionByPortSocketPid.getStatus() == 3) {
                                findSessionByPortSocketPid.setErrorCode(653);
                                findSessionByPortSocketPid.setResultCode(socketEventData.getErrCode());
                            }
                            int type = socketEventData.getType();
                            int tid = socketEventData.getTid();
                            int errCode2 = socketEventData.getErrCode();
                            long closeTime = (socketEventData.getEnd_sec() * 1000000L) + socketEventData.getEnd_usec();
                            if (type == 9) {
                                findSessionByPortSocketPid.onClientClose(tid, errCode2, closeTime);
                                debugPrint("Socket Client CloseData, socketId:" + socketId2 + ",localPort:" + localPort2);
                                return;
                            } else if (type == 23) {
                                findSessionByPortSocketPid.onServerClose(tid, errCode2, closeTime);
                                debugPrint("Socket Server CLOSE_PEER CloseData, socketId:" + socketId2 + ",localPort:" + localPort2 + ",close time:" + (closeTime - findSessionByPortSocketPid.getStartTime()));
                                return;
                            } else {
                                debugPrint("Socket Server CloseData, socketId:" + socketId2 + ",localPort:" + localPort2);
                                return;
                            }
                        } else {
                            debugPrint("Socket CloseData, give up!");
                            return;
                        }
                    case 22: {
                        int errorLocalPort = socketEventData.getLocalPort();
                        int errorSocketId = socketEventData.getSocketId();
                        // Errors apply only to an open session. Elapsed time from the session
                        // start is cast to int, which holds about 35 minutes of microseconds. With
                        // no data counted yet, the error becomes the session's duration, error and
                        // result code; otherwise recordError stores it with the content and thread
                        // id.
                        TcpSessionDetail errorSession = findSessionByPortSocket(errorLocalPort, errorSocketId, true);
                        if (errorSession != null) {
                            int errorTid = socketEventData.getTid();
                            int socketErrCode = socketEventData.getErrCode();
                            byte[] content = socketEventData.getContent();
                            int elapsed = (int) ((socketEventData.getEnd_sec() * 1000000L) + socketEventData.getEnd_usec() - errorSession.getStartTime());
                            if (errorSession.getDataCount() == 0) {
                                errorSession.setDuration(elapsed);
                                errorSession.setErrorCode(socketErrCode);
                                errorSession.setResultCode(socketErrCode);
                            } else {
                                errorSession.recordError(elapsed, socketErrCode, content, errorTid);
                            }
                            // A zero or negative elapsed time leaves the session's elapsed time
                            // unchanged.
                            if (elapsed > 0) {
                                errorSession.setElapsedTime(elapsed);
                            }
                            debugPrint("Socket SocketError, socketId:" + errorSocketId + ",errorCode:" + socketErrCode);
                            return;
                        }
                        debugPrint("Socket SocketError, give up! ");
                        return;
                    }
                    case 25:
                    case 26: {
                        int sslId = socketEventData.getSocketId();
                        int sslLocalPort = socketEventData.getLocalPort();
                        int sslType = socketEventData.getType();
                        TcpSessionDetail sslTarget = null;
                        // Type 25 matches an open, non-SSL session whose local port equals the
                        // event's port, and type 26 one whose remote port does. The found session
                        // is marked closed and takes the event's socket id as its SSL id, which
                        // findSessionByFullKey matches on later.
                        if (sslType == 25) {
                            sslTarget = findOpenSessionByPeerPort(sslLocalPort);
                        } else if (sslType == 26) {
                            sslTarget = findActiveSessionBySourcePort(sslLocalPort);
                        }
                        if (sslTarget != null) {
                            sslTarget.setClosed(true);
                            sslTarget.setSslId(sslId);
                            return;
                        }
                        debugPrint("SSLSocket sslid:" + sslId + ", localPort:" + sslLocalPort + " has not found ResultRecord!");
                        return;
                    }
                    case 27:
                    case 28:
                    case 29:
                        int socketId3 = socketEventData.getSocketId();
                        int localPort3 = socketEventData.getLocalPort();
                        socketEventData.getRemotePort();
                        socketEventData.getPid();
                        // getSslSessionDetail matches by SSL id, port or thread. When nothing
                        // matches it asks createSessionDetail, which returns null for type 27, and
                        // it returns null for a closed match.
                        TcpSessionDetail sslSessionDetail = getSslSessionDetail(socketEventData);
                        if (sslSessionDetail != null) {
                            long handshakeStart = (socketEventData.getStart_sec() * 1000000L) + socketEventData.getStart_usec();
                            long handshakeEnd = (socketEventData.getEnd_sec() * 1000000L) + socketEventData.getEnd_usec();
                            int errCode4 = socketEventData.getErrCode();
                            int type2 = socketEventData.getType();
                            // Types 27 and 29 call recordSslHandshake with the start and end times
                            // and close the session. Type 28 records once the wait from the
                            // session start to the handshake start, and sets the error and result
                            // codes, session type 3 and elapsed time from that start. For example,
                            // a session started at 1000000 µs with a handshake starting at 1250000
                            // µs gets 250000.
                            if (type2 == 27) {
                                sslSessionDetail.recordSslHandshake(handshakeStart, handshakeEnd, errCode4);
                                sslSessionDetail.setClosed(true);
                                return;
                            } else if (type2 != 28) {
                                if (type2 != 29) {
                                    boolean debug = AgentConfig.getInstance().debugEnabled.get();
                                    if (debug) {
                                        this.logger.debug("NetDataHandler" + socketId3 + " 无效的SSLSocket 握手类型..");
                                        return;
                                    }
                                    return;
                                }
                                sslSessionDetail.recordSslHandshake(handshakeStart, handshakeEnd, errCode4);
                                sslSessionDetail.setClosed(true);
                                return;
                            } else {
                                if (sslSessionDetail.getHandshakeWait() == 0) {
                                    sslSessionDetail.setHandshakeWait((int) (handshakeStart - sslSessionDetail.getStartTime()));
                                }
                                sslSessionDetail.setErrorCode(errCode4);
                                sslSessionDetail.setResultCode(errCode4);
                                sslSessionDetail.setSessionType((short) 3);
                                sslSessionDetail.setElapsedTime(handshakeStart - sslSessionDetail.getStartTime());
                                sslSessionDetail.setClosed(true);
                                return;
                            }
                        } else {
                            boolean debug = AgentConfig.getInstance().debugEnabled.get();
                            if (debug) {
                                debugPrint("sslId:" + socketId3 + ", sourcePort:" + localPort3 + ",threadId:" + socketEventData.getTid() + ", can not find tcp sslsocket record");
                                return;
                            }
                            return;
                        }
                    case 30:
                        socketEventData.getSocketId();
                        socketEventData.getLocalPort();
                        socketEventData.getRemotePort();
                        // The payload is appended as sent data; if nothing matches and
                        // createSessionDetail cannot revive a session, the data is lost.
                        TcpSessionDetail sslSessionDetail2 = getSslSessionDetail(socketEventData);
                        if (sslSessionDetail2 != null) {
                            long start_sec = (socketEventData.getStart_sec() * 1000000L) + socketEventData.getStart_usec();
                            sslSessionDetail2.appendSend(socketEventData.getTid(), start_sec, (socketEventData.getEnd_sec() * 1000000L) + socketEventData.getEnd_usec(), socketEventData.getContent());
                            return;
                        }
                        return;
                    case 31:
                        // Type 31 searches only open sessions and never creates one.
                        TcpSessionDetail findSessionByFullKey = findSessionByFullKey(socketEventData.getSocketId(), socketEventData.getLocalPort(), socketEventData.getRemotePort(), true, socketEventData.getTid());
                        if (findSessionByFullKey != null) {
                            long start_sec2 = (socketEventData.getStart_sec() * 1000000L) + socketEventData.getStart_usec();
                            findSessionByFullKey.appendReceive(socketEventData.getTid(), start_sec2, (socketEventData.getEnd_sec() * 1000000L) + socketEventData.getEnd_usec(), socketEventData.getContent());
                            return;
                        }
                        return;
                    // Unknown type codes are traced only when debug logging is on.
                    default:
                        boolean debug = AgentConfig.getInstance().debugEnabled.get();
                        if (debug) {
                            this.logger.debug("NetDataHandler 未知类型数据:" + socketEventData.getSocketId() + "--type:" + socketEventData.getType() + "---localPort:" + socketEventData.getLocalPort());
                            return;
                        }
                        return;
                }
            } catch (IncompatibleClassChangeError e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    // Builds a session for the event, or revives a known one for SSL events; only new sessions are recorded
    private TcpSessionDetail createSessionDetail(SocketEventData socketEventData) {
        int localPort = socketEventData.getLocalPort();
        int remotePort = socketEventData.getRemotePort();
        int socketId = socketEventData.getSocketId();
        String remoteIP = socketEventData.getRemoteIP();
        long start_sec = (socketEventData.getStart_sec() * 1000000L) + socketEventData.getStart_usec();
        // end_sec holds the event's own span, end minus start in microseconds, cast to int.
        // relativeStart is the start less baseTimeUs.
        int end_sec = (int) (((socketEventData.getEnd_sec() * 1000000L) + socketEventData.getEnd_usec()) - start_sec);
        int localIP = socketEventData.getLocalIP();
        long relativeStart = start_sec - this.baseTimeUs;
        int type = socketEventData.getType();
        // Only the two creating branches set this flag; sessions revived for SSL types are already
        // in the records and are not added twice.
        int addToRecords = 0;
        TcpSessionDetail tcpSessionDetail = null;
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 24:
            case 32:
                tcpSessionDetail = new TcpSessionDetail(socketId, start_sec, relativeStart, end_sec, localIP, localPort, remoteIP, remotePort, socketEventData.getTid());
                tcpSessionDetail.setTid(socketEventData.getTid());
                addToRecords = 1;
                break;
            case 5:
            case 6:
            case 12:
            case 14:
            case 18:
            case 20:
                // A send for an unknown socket creates a session of type 5 with duration 1000, so
                // its data is not lost.
                debugPrint("Lose Tcp Message , createTcpSessionDetail By TCP_SEND localPort:" + localPort + ", socketId:" + socketId);
                tcpSessionDetail = new TcpSessionDetail(socketId, start_sec, relativeStart, end_sec, localIP, localPort, remoteIP, remotePort, socketEventData.getTid());
                tcpSessionDetail.setSessionType((short) 5);
                tcpSessionDetail.setDuration(1000);
                addToRecords = 1;
                break;
            // Type 27 creates nothing and returns null, so a handshake event with no session is
            // dropped by its caller.
            case 27:
                debugPrint("Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE localPort:" + localPort + ", socketId:" + socketId);
                break;
            case 28:
                debugPrint("Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE_START localPort:" + localPort + ", socketId:" + socketId);
                // fall through
            case 29:
                if (socketEventData.getType() == 29) {
                    debugPrint("Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE_END localPort:" + localPort + ", socketId:" + socketId);
                }
                // Types 28 and 29 reuse the newest open session on this local port, whatever its
                // socket id. That session gets a reset parser, type 3, the closed flag and this
                // event's socket id as its SSL id; type 29 also sets an SSL time of 1000. With no
                // open session on the port, null is returned.
                tcpSessionDetail = findSessionByPortSocket(localPort, 0, true);
                if (tcpSessionDetail != null) {
                    debugPrint("getTcpSessionDetailBySocketKey and initParser localPort:" + localPort + ", socketId:" + socketId);
                    tcpSessionDetail.resetParser();
                    tcpSessionDetail.setSessionType((short) 3);
                    tcpSessionDetail.setDuration(1000);
                    tcpSessionDetail.setClosed(true);
                    tcpSessionDetail.setSslId(socketId);
                    if (socketEventData.getType() == 29) {
                        tcpSessionDetail.setSslTime(1000);
                    }
                    break;
                }
                debugPrint("Lose Tcp Message , getTcpSessionDetailBySocketKey is null, give up! wait next send message" + localPort + ", socketId:" + socketId);
                break;
            case 30:
                debugPrint("Lose Tcp Message , createTcpSessionDetail By SSL_WRITE localPort:" + localPort + ", socketId:" + socketId);
                // Type 30 reuses the newest session, open or closed, whose local port equals the
                // event's. When the event's port is 0, a session with socket id 0 or one on the
                // same thread also matches. The reused session becomes type 4 with SSL time 1000.
                tcpSessionDetail = findSessionByPortSocketTid(localPort, 0, false, 0, socketEventData.getTid());
                if (tcpSessionDetail != null) {
                    tcpSessionDetail.resetParser();
                    tcpSessionDetail.setSessionType((short) 4);
                    tcpSessionDetail.setDuration(1000);
                    tcpSessionDetail.setClosed(true);
                    tcpSessionDetail.setSslId(socketId);
                    tcpSessionDetail.setSslTime(1000);
                    break;
                }
                debugPrint("Lose Tcp Message , getTcpSessionDetailBySocketKey is null, give up! wait next send message" + localPort + ", socketId:" + socketId + ", " + new String(socketEventData.getContent()));
                break;
            default:
                break;
        }
        // New sessions take the event's pid before being appended, and the pid-filtered close
        // lookup matches on it.
        if (addToRecords != 0 && tcpSessionDetail != null) {
            tcpSessionDetail.setPid(socketEventData.getPid());
            socketEventData.isBackground();
            this.records.add(tcpSessionDetail);
        }
        return tcpSessionDetail;
    }

    /**
     * Ends a connect for types 4 and 32, and for receives with error code 111. For types 4 and 32
     * a missing session is created and recorded. For a receive, createSessionDetail returns null
     * and the event is dropped.
     */
    private void handleConnectEnd(SocketEventData socketEventData) {
        int localPort = socketEventData.getLocalPort();
        int socketId = socketEventData.getSocketId();
        TcpSessionDetail session = getTcpSessionDetail(socketEventData);
        if (session != null) {
            int errCode = socketEventData.getErrCode();
            long endTime = (socketEventData.getEnd_sec() * 1000000L) + socketEventData.getEnd_usec();
            String remoteIP = socketEventData.getRemoteIP();
            session.onConnectEnd(endTime, errCode);
            // An error-free end with no remote address gives the session error code 652. An end
            // for a session already carrying 652 replaces it with the event's code. A missing
            // session address is filled from the event.
            if (StringUtils.isEmpty(remoteIP) && errCode == 0) {
                session.setErrorCode(652);
                session.setResultCode(errCode);
            } else if (session.getErrorCode() == 652) {
                session.setErrorCode(errCode);
                session.setResultCode(errCode);
                session.setDuration((int) session.getDuration());
            }
            if (StringUtils.isEmpty(session.getRemoteIp()) && !StringUtils.isEmpty(remoteIP)) {
                session.setRemoteIp(remoteIP);
            }
            return;
        }
        debugPrint("Socket TcpConnectEnd, give up! socketId:" + socketId + ",localPort:" + localPort);
    }

    // Console trace, only printed while the backup mode is on
    private static void debugPrint(String str) {
        boolean enabled = AgentConfig.getInstance().backupEnabled.get();
        if (enabled) {
            System.out.println("-------" + str);
        }
    }

    /**
     * Looks up the newest session on this port and socket, open or closed. A missing one is built
     * by createSessionDetail, which returns null for types it does not build. A closed one yields
     * null, so late data for a finished socket is not attached to it.
     */
    private TcpSessionDetail getTcpSessionDetail(SocketEventData socketEventData) {
        TcpSessionDetail findSessionByPortSocket = findSessionByPortSocket(socketEventData.getLocalPort(), socketEventData.getSocketId(), false);
        if (findSessionByPortSocket == null) {
            return createSessionDetail(socketEventData);
        }
        if (findSessionByPortSocket.isClosed()) {
            debugPrint("getTcpSessionDetailBySocketEventData tcpSessionDetail is Closed!!" + socketEventData.getLocalPort() + socketEventData.getSocketId());
            return null;
        }
        return findSessionByPortSocket;
    }

    /**
     * Scans newest first and returns the first TCP session that passes the pid filter (0 accepts
     * any pid) and, when openOnly is set, is not closed. With both keys nonzero both must match. A
     * zero socketId matches on port alone and a zero localPort on socket id alone, so with both
     * zero a session whose local port or socket id is 0 matches. The lock on the list serializes
     * these scans with each other.
     */
    private TcpSessionDetail findSessionByPortSocketPid(int localPort, int socketId, boolean openOnly, int pid) {
        List<Record> list = this.records;
        if (list == null) {
            return null;
        }
        synchronized (list) {
            for (int index = this.records.size() - 1; index >= 0; index--) {
                Record record = this.records.get(index);
                if (record.getType() == 2) {
                    TcpSessionDetail session = (TcpSessionDetail) record;
                    if ((pid == 0 || session.getPid() == pid) && (!openOnly || !session.isClosed())) {
                        // A zero localPort or socketId acts as a wildcard.
                        if (!(localPort == 0 || socketId == 0)) {
                            if (session.getLocalPort() == localPort && session.getSocketId() == socketId) {
                                return session;
                            }
                        } else {
                            if (socketId == 0 && session.getLocalPort() == localPort) {
                                return session;
                            }
                            if (localPort == 0 && session.getSocketId() == socketId) {
                                return session;
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same search with the pid filter off.
     */
    private TcpSessionDetail findSessionByPortSocket(int localPort, int socketId, boolean openOnly) {
        return findSessionByPortSocketPid(localPort, socketId, openOnly, 0);
    }

    /**
     * Matches closed sessions as well, using the same port and socket rules as
     * findSessionByPortSocketPid. When localPort is 0 and tid is nonzero, a session on that thread
     * also matches.
     */
    private TcpSessionDetail findSessionByPortSocketTid(int localPort, int socketId, boolean openOnly, int pid, int tid) {
        List<Record> list = this.records;
        if (list == null) {
            return null;
        }
        synchronized (list) {
            for (int index = this.records.size() - 1; index >= 0; index--) {
                Record record = this.records.get(index);
                if (record.getType() == 2) {
                    TcpSessionDetail session = (TcpSessionDetail) record;
                    if (!(localPort == 0 || socketId == 0)) {
                        if (session.getLocalPort() == localPort && session.getSocketId() == socketId) {
                            return session;
                        }
                    } else {
                        if (socketId == 0 && session.getLocalPort() == localPort) {
                            return session;
                        }
                        if (localPort == 0 && session.getSocketId() == socketId) {
                            return session;
                        }
                    }
                    if (localPort == 0 && tid != 0 && tid == session.getTid()) {
                        return session;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns the newest open, non-SSL session whose remote port equals the given port;
     * handleSocketEvent uses it for type 26.
     */
    private TcpSessionDetail findActiveSessionBySourcePort(int port) {
        List<Record> list = this.records;
        if (list == null) {
            return null;
        }
        synchronized (list) {
            for (int index = this.records.size() - 1; index >= 0; index--) {
                Record record = this.records.get(index);
                if (record.getType() == 2) {
                    TcpSessionDetail session = (TcpSessionDetail) record;
                    if (!session.isClosed() && !session.isSsl() && session.getRemotePort() == port) {
                        return session;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Searches closed sessions too, then asks createSessionDetail when nothing matches; a closed
     * match yields null.
     */
    private TcpSessionDetail getSslSessionDetail(SocketEventData socketEventData) {
        TcpSessionDetail findSessionByFullKey = findSessionByFullKey(socketEventData.getSocketId(), socketEventData.getLocalPort(), socketEventData.getRemotePort(), false, socketEventData.getTid());
        if (findSessionByFullKey == null) {
            return createSessionDetail(socketEventData);
        }
        if (findSessionByFullKey.isClosed()) {
            return null;
        }
        return findSessionByFullKey;
    }

    /**
     * Returns the newest session, open only when openOnly is set, that meets either of two tests.
     * The first test is that it has this SSL id and matches the first positive key, local port
     * then remote port, or the thread id when both are 0. The second is that it runs on the same
     * thread. Because the thread test applies to every session, a newer session on the same thread
     * wins over an older SSL match.
     */
    private TcpSessionDetail findSessionByFullKey(int sslId, int localPort, int remotePort, boolean openOnly, int tid) {
        List<Record> list = this.records;
        if (list == null) {
            return null;
        }
        synchronized (list) {
            for (int index = this.records.size() - 1; index >= 0; index--) {
                Record record = this.records.get(index);
                if (record.getType() == 2) {
                    TcpSessionDetail session = (TcpSessionDetail) record;
                    if (!openOnly || !session.isClosed()) {
                        if (session.isSsl() && sslId == session.getSslId()) {
                            if (localPort > 0) {
                                if (localPort == session.getLocalPort()) {
                                    return session;
                                }
                            } else if (remotePort > 0) {
                                if (remotePort == session.getRemotePort()) {
                                    return session;
                                }
                            } else if (localPort == 0 && remotePort == 0 && tid == session.getTid()) {
                                return session;
                            }
                        }
                        if (session.getTid() == tid) {
                            return session;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns the newest open, non-SSL session whose local port equals the given port;
     * handleSocketEvent uses it for type 25.
     */
    private TcpSessionDetail findOpenSessionByPeerPort(int port) {
        List<Record> list = this.records;
        if (list == null) {
            return null;
        }
        synchronized (list) {
            for (int index = this.records.size() - 1; index >= 0; index--) {
                Record record = this.records.get(index);
                if (record.getType() == 2) {
                    TcpSessionDetail session = (TcpSessionDetail) record;
                    if (!session.isClosed() && !session.isSsl() && port == session.getLocalPort()) {
                        return session;
                    }
                }
            }
            return null;
        }
    }

    // Drops a "::ffff:" prefix, keeping the part after the last colon
    private static String normalizeIp(String str) {
        try {
            boolean isIpv4 = HostnameUtil.isIpv4(str);
            if (!isIpv4 && str.startsWith("::ffff:")) {
                return str.substring(str.lastIndexOf(":") + 1);
            }
            if (str.startsWith("::ffff:")) {
                return str.substring(str.lastIndexOf(":") + 1);
            }
        } catch (Exception e) {
            if (str.startsWith("::ffff:")) {
                return str.substring(str.lastIndexOf(":") + 1);
            }
        }
        return str;
    }

    /**
     * Takes the finished TCP sessions as network results (the net collector's reader). A session
     * gets the DNS time and aliases of the lookup that gave its address, and, unless its own HTTP
     * request names it, the URL of the hooked request to that address, else the host from DNS or
     * the app's HTTP DNS results. The sessions and the lookups used leave the records.
     */
    public final List<NetResultBean> takeResults() {
        List<NetResultBean> results = new ArrayList<>();
        // Only finished TCP sessions are taken; unfinished ones and unmatched DNS records stay for
        // a later call. The for-each loops run over snapshots of the copy-on-write list, so
        // removing inside them does not disturb iteration, and each inner loop sees earlier
        // removals.
        for (Record record : this.records) {
            if (record.getType() != 2 || !((TcpSessionDetail) record).isFinished()) {
                continue;
            }
            TcpSessionDetail session = (TcpSessionDetail) record;
            NetResultBean result = session.toNetResult();
            // The app's HTTP DNS table gives the fallback host for the remote address; a matching
            // DNS lookup overrides it.
            String host = AgentConfig.getInstance().getHttpDnsHost(session.getRemoteIp());
            // Every lookup whose getIp() equals the session's remote IP is consumed. If several
            // match, the last in list order sets the host, the DNS time (cast to int microseconds)
            // and the aliases, and none can be matched to a later session.
            for (Record dns : this.records) {
                if (dns.getType() == 1 && ((DnsSessionRecord) dns).getIp() != null && ((DnsSessionRecord) dns).getIp().equals(session.getRemoteIp())) {
                    DnsSessionRecord lookup = (DnsSessionRecord) dns;
                    host = lookup.getHost();
                    result.mDnsTimeUs = (int) lookup.getDnsTimeUs();
                    result.mCNameArray = lookup.getCnames() == null ? null : Arrays.asList(lookup.getCnames());
                    this.records.remove(dns);
                }
            }
            // Offset example: a session starting at 12500000 µs with an agent start of 10000 ms is
            // matched at 12500000 - 10000000 = 2500000 µs.
            if (StringUtils.isEmpty(result.mRequestUrl)) {
                // The hooked requests are timed from the agent's time base; the hook's times are wall clock.
                result.mRequestUrl = HttpReqCollector.getInstance().matchTarget(host, session.getRemoteIp(),
                        session.getRemotePort(), session.getStartTime() - AgentConfig.getInstance().getStartTimeMs() * 1000L);
            }
            // The session leaves the list only after its result is built, so an exception above
            // leaves it in place for the next call.
            this.records.remove(session);
            results.add(result);
        }
        // Expired hooked requests are purged once per call, after every session has been matched.
        HttpReqCollector.getInstance().removeExpired();
        return results;
    }

    /**
     * Zero until the first non-ignored DNS event after startHandler.
     */
    public final long getBaseTimeUs() {
        return this.baseTimeUs;
    }

    public final long getStartTimeUs() {
        return this.startTimeUs;
    }

    /** Runs this handler as the agent's network monitor. */
    public final boolean start() {
        // Returns true at once when the thread is alive and a handler is bound. Otherwise,
        // including after stopHandler cleared the thread, it runs startHandler and returns its
        // result.
        LooperThread thread = this.looperThread;
        return thread != null && thread.isAlive() && this.handler != null || startHandler();
    }

    /**
     * Reports success even when quitLooper did not succeed.
     */
    public final boolean stop() {
        stopHandler();
        return true;
    }

    /** The native DNS and socket hook that would feed this handler is not part of this build. */
    public final boolean isHookInstalled() {
        return false;
    }

    /**
     * Package-level entry to the private constructor; the byte argument is not used.
     */
    NetDataHandler(byte ignored) {
        this();
    }

    /**
     * Only creates the looper thread. The thread is not started and no handler exists until
     * startHandler, so events sent before then are refused.
     */
    private NetDataHandler() {
        this.logger = LogManager.getLogger();
        this.looperThread = new NamedLooperThread("NetDataHandler");
    }
}
