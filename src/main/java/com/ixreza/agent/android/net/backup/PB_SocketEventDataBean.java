/*
 * Mutable holder for one socket event's values, filled by BackupRecorder.addSocketEvent and
 * serialized as part of a backup batch. It carries timing, process and thread ids, the socket id,
 * both endpoints and the raw content bytes.
 */
package com.ixreza.agent.android.net.backup;

import java.util.Arrays;

public class PB_SocketEventDataBean
{
	private int mStartSec;
	private int mStartUsec;
	private int mEndSec;
	/**
	 * Like the DNS bean, start and end are each split into a seconds part and a sub-second part.
	 */
	private int mEndUsec;
	
	private int mPid;
	private int mTid;
	/**
	 * BackupRecorder fills this from the event's getSocketId.
	 */
	private int mS;
	private int mErrCode;
	private int mType;
	
	/**
	 * The remote address is kept as text while the local address below is an int.
	 */
	private String mRemoteIp;
	private int mRemotePort;
	private int mLocalIP;
	private int mLocalPort;
	/**
	 * Holds whatever array is passed in, without copying it, so later changes to that array show
	 * up here; BackupRecorder passes an empty array in place of null.
	 */
	private byte[] mContent;

	private boolean mBackground;

	public PB_SocketEventDataBean() {
		super();
	}

	/**
	 * Sets all fifteen fields in parameter order; the content array is kept by reference.
	 */
	public PB_SocketEventDataBean(int start_sec, int start_usec, int end_sec, int end_usec, int pid, int tid, int s,
			int errCode, int type, String remoteIP, int remoteport, int localIP, int localPort, byte[] content,
			boolean background) {
		super();
		this.mStartSec = start_sec;
		this.mStartUsec = start_usec;
		this.mEndSec = end_sec;
		this.mEndUsec = end_usec;
		this.mPid = pid;
		this.mTid = tid;
		this.mS = s;
		this.mErrCode = errCode;
		this.mType = type;
		this.mRemoteIp = remoteIP;
		this.mRemotePort = remoteport;
		this.mLocalIP = localIP;
		this.mLocalPort = localPort;
		this.mContent = content;
		this.mBackground = background;
	}

	public int getmStartSec() {
		return mStartSec;
	}

	public void setmStartSec(int start_sec) {
		this.mStartSec = start_sec;
	}

	public int getmStartUsec() {
		return mStartUsec;
	}

	public void setmStartUsec(int start_usec) {
		this.mStartUsec = start_usec;
	}

	public int getmEndSec() {
		return mEndSec;
	}

	public void setmEndSec(int end_sec) {
		this.mEndSec = end_sec;
	}

	public int getmEndUsec() {
		return mEndUsec;
	}

	public void setmEndUsec(int end_usec) {
		this.mEndUsec = end_usec;
	}

	public int getmPid() {
		return mPid;
	}

	public void setmPid(int pid) {
		this.mPid = pid;
	}

	public int getmTid() {
		return mTid;
	}

	public void setmTid(int tid) {
		this.mTid = tid;
	}

	public int getmS() {
		return mS;
	}

	public void setmS(int s) {
		this.mS = s;
	}

	public int getmErrCode() {
		return mErrCode;
	}

	public void setmErrCode(int errCode) {
		this.mErrCode = errCode;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int type) {
		this.mType = type;
	}

	public String getmRemoteIp() {
		return mRemoteIp;
	}

	public void setmRemoteIp(String remoteIP) {
		this.mRemoteIp = remoteIP;
	}

	public int getmRemotePort() {
		return mRemotePort;
	}

	public void setmRemotePort(int remoteport) {
		this.mRemotePort = remoteport;
	}

	public int getmLocalIP() {
		return mLocalIP;
	}

	public void setmLocalIP(int localIP) {
		this.mLocalIP = localIP;
	}

	public int getmLocalPort() {
		return mLocalPort;
	}

	public void setmLocalPort(int localPort) {
		this.mLocalPort = localPort;
	}

	public byte[] getmContent() {
		return mContent;
	}

	/**
	 * Assigns the caller's array as is, with no copy made.
	 */
	public void setmContent(byte[] content) {
		this.mContent = content;
	}

	public boolean ismBackground() {
		return mBackground;
	}

	public void setmBackground(boolean background) {
		this.mBackground = background;
	}

	@Override
	public String toString() {
		// Prints the content element by element through Arrays.toString, e.g. bytes {1, 2} give
		// "content=[1, 2]" and null gives "content=null"; the time fields are left out.
		return "SocketEventData [pid=" + mPid + ", tid=" + mTid + ", s=" + mS + ", errCode=" + mErrCode + ", type="
				+ mType + ", remoteIp=" + mRemoteIp + ", remotePort=" + mRemotePort + ", localIP=" + mLocalIP
				+ ", localPort=" + mLocalPort + ", content=" + Arrays.toString(mContent) + ", background=" + mBackground
				+ "]";
	}
}
