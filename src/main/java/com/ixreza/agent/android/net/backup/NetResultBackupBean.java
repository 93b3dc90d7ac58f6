package com.ixreza.agent.android.net.backup;

import java.util.Arrays;

/**
 * One batch of backed-up native events, written as JSON.
 */
public class NetResultBackupBean {
    private NetRecordBean[] mRecords;

    public void setmRecords(NetRecordBean[] records) { this.mRecords = records; }

    @Override
    public String toString() {
        return "NetResultBackupBean{mRecords=" + Arrays.toString(mRecords) + "}";
    }
}
