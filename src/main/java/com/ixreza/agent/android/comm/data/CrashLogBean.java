/*
 * Gson writes each field under its short SerializedName key. The same class carries both crash
 * kinds, and only mAnrLog tells them apart. Thread id and name record where the failure happened.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * A Java crash ("crash") or, with mAnrLog set, an ANR ("anr"); the time is in µs.
 */
public class CrashLogBean {
    @SerializedName("st")
    public long mCrashTime;

    @SerializedName("cg")
    public String mCrashId;

    @SerializedName("en")
    public String mErrorName;

    @SerializedName("cb")
    public String mCausedBy;

    @SerializedName("ed")
    public String mErrorDump;

    @SerializedName("as")
    public String mCrashTrail;

    @SerializedName("av")
    public String mAppVersion;

    @SerializedName("lav")
    public String mLastAppVersion;

    @SerializedName("sv")
    public String mSdkVersion;

    @SerializedName("si")
    public String mSessionId;

    @SerializedName("ti")
    public long mThreadId;

    @SerializedName("tn")
    public String mThreadName;

    @SerializedName("anr")
    public String mAnrLog;

    @Override
    public String toString() {
        // Shows whether an ANR log is present, not its text. It leaves out the dump, trail,
        // versions and session, which keeps log lines short.
        return "CrashLogBean [crashId=" + mCrashId + ", crashTime=" + mCrashTime + ", errorName=" + mErrorName
                + ", causedBy=" + mCausedBy + ", thread=" + mThreadName + ", anr=" + (mAnrLog != null) + "]";
    }
}
