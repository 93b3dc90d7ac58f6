package com.pingan.pad.skyeye.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A session with its pages and events; eventIds are the store ids of the events, kept to delete
 * them once sent.
 */
public class SessionRecord implements EntityWriter {
    public String id;
    public int status;
    public int durationSec;
    public int foreground;
    public long startTime;
    public long durationMillis;
    public List<ActivityInfo2> pages;
    public List<EventRecord> events = new ArrayList<EventRecord>();
    public List<String> eventIds = new ArrayList<String>();

    @Override
    public void write(MsgPackWriter writer) throws IOException {
        writer.writeMap("id", id, "status", status, "durationSec", durationSec, "foreground", foreground,
                "startTime", startTime, "durationMillis", durationMillis, "pages", pages, "events", events);
    }
}
