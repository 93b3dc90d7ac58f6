/*
 * Gson serializes each field under its short SerializedName key. Compared with a crash record,
 * this one adds logcat text and the "smi" value but has no thread or session fields.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * A user-defined exception ("customexception"); the time is in µs.
 */
public class DefinedCrashLogBean {
    @SerializedName("st")
    public long mCrashTime;

    @SerializedName("cg")
    public String mCrashId;

    @SerializedName("cb")
    public String mCausedBy;

    @SerializedName("en")
    public String mErrorName;

    @SerializedName("ed")
    public String mErrorDump;

    @SerializedName("lc")
    public String mLogcatInfo;

    @SerializedName("lav")
    public String mLastAppVersion;

    @SerializedName("as")
    public String mCrashTrail;

    @SerializedName("smi")
    public String mStatminid;

    @Override
    public String toString() {
        // Includes the trail but not the dump or the logcat text, which can be long.
        return "DefinedCrashLogBean [crashId=" + mCrashId + ", crashTime=" + mCrashTime + ", errorName=" + mErrorName
                + ", causedBy=" + mCausedBy + ", crashTrail=" + mCrashTrail + "]";
    }
}
