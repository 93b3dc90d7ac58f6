/*
 * Mutable holder for one DNS event's values, filled field by field by BackupRecorder.addDnsEvent
 * and later serialized to JSON inside a backup batch.
 */
package com.ixreza.agent.android.net.backup;

public class PB_DnsEventDataBean
{
	/**
	 * Start and end times are each held as a whole-second part and a separate sub-second part.
	 */
	private int mStartSec;
	private int mStartUsec;
	private int mEndSec;
	private int mEndUsec;
	
	private int mPid;
	private int mTid;
	private int mErrCode;
	private int mType;
	
	private String mHostname;
	private String mIp;
	/**
	 * BackupRecorder never stores null here, but the constructor and setter accept null.
	 */
	private String mErrMsg;

	/**
	 * Copied from the event's isBackground flag.
	 */
	private boolean mBackground;

	public PB_DnsEventDataBean() {
		super();
	}

	/**
	 * Assigns all twelve fields in parameter order; BackupRecorder uses the no-argument
	 * constructor and setters instead.
	 */
	public PB_DnsEventDataBean(int start_sec, int start_usec, int end_sec, int end_usec, int pid, int tid, int errCode, int type,
			String hostname, String ip, String errMsg, boolean background) {
		super();
		this.mStartSec = start_sec;
		this.mStartUsec = start_usec;
		this.mEndSec = end_sec;
		this.mEndUsec = end_usec;
		this.mPid = pid;
		this.mTid = tid;
		this.mErrCode = errCode;
		this.mType = type;
		this.mHostname = hostname;
		this.mIp = ip;
		this.mErrMsg = errMsg;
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

	public String getmHostname() {
		return mHostname;
	}

	public void setmHostname(String hostname) {
		this.mHostname = hostname;
	}

	public String getmIp() {
		return mIp;
	}

	public void setmIp(String ip) {
		this.mIp = ip;
	}

	public String getmErrMsg() {
		return mErrMsg;
	}

	public void setmErrMsg(String errMsg) {
		this.mErrMsg = errMsg;
	}

	public boolean ismBackground() {
		return mBackground;
	}

	public void setmBackground(boolean background) {
		this.mBackground = background;
	}

	@Override
	public String toString() {
		// Leaves out the four time fields, so two events that differ only in timing print the same
		// text.
		return "DnsEventData [pid=" + mPid + ", tid=" + mTid + ", errCode=" + mErrCode + ", type=" + mType
				+ ", hostname=" + mHostname + ", ip=" + mIp + ", errMsg=" + mErrMsg + ", background=" + mBackground
				+ "]";
	}
}
