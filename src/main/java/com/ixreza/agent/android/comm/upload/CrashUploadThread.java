/*
 * Runs one crash upload off the caller's thread by handing the prepared JSON string to
 * CrashUploader.sendData, which also handles retries.
 */
package com.ixreza.agent.android.comm.upload;

final class CrashUploadThread extends Thread {
    private CrashUploader uploader;
    private String payload;

    CrashUploadThread(CrashUploader uploader, String payload) {
        super();
        this.uploader = uploader;
        this.payload = payload;
    }

    @Override
    public final void run() {
        uploader.sendData(payload);
    }
}
