/*
 * One backed-up native event; the type says which message field applies, but the setters do not
 * tie the two together.
 */
package com.ixreza.agent.android.net.backup;

/**
 * One backed-up native event: type 0 DNS, 1 socket.
 */
public class NetRecordBean {
    private int mType;
    private PB_DnsEventDataBean mDnsMsg;
    private PB_SocketEventDataBean mSocketMsg;

    public void setmType(int type) { this.mType = type; }
    public void setmDnsMsg(PB_DnsEventDataBean dnsMsg) { this.mDnsMsg = dnsMsg; }
    public void setmSocketMsg(PB_SocketEventDataBean socketMsg) { this.mSocketMsg = socketMsg; }
}
