/*
 * Wraps one of three payloads with a type code and writes it as a map through
 * MsgPackWriter.writeMap. All three payload keys are always written, whichever type is set.
 */
package com.pingan.pad.skyeye.data;

import java.io.IOException;

/**
 * One entry of a package: type 1 system info, type 2 session, type 3 error.
 */
public class ReportItem implements EntityWriter {
    /**
     * Nothing here checks that type matches the payload that is set, so whoever fills an item must
     * keep them in step.
     */
    public int type;
    public SystemInfo systemInfo;
    public SessionRecord session;
    public ErrorRecord error;

    public static class ErrorRecord implements EntityWriter {
        public long time;
        public String message;

        @Override
        public void write(MsgPackWriter writer) throws IOException {
            writer.writeMap("time", time, "message", message);
        }
    }

    @Override
    public void write(MsgPackWriter writer) throws IOException {
        writer.writeMap("type", type, "systemInfo", systemInfo, "session", session, "error", error);
    }
}
