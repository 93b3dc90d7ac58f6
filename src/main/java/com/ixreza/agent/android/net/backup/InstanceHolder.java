/*
 * Holds one BackupRecorder, created when this class first loads.
 */
package com.ixreza.agent.android.net.backup;

final class InstanceHolder {
    static final BackupRecorder instance = new BackupRecorder();
}
