/*
 * Holds one stored custom event and writes it as a four-entry MsgPack map, with params as a nested
 * map, or nil when null.
 */
package com.pingan.pad.skyeye.data;

import java.io.IOException;
import java.util.Map;

/**
 * A stored custom event.
 */
public class EventRecord implements EntityWriter {
    public String id;
    public String label;
    public long time;
    public Map<String, Object> params;

    @Override
    public void write(MsgPackWriter writer) throws IOException {
        writer.writeMap("id", id, "label", label, "time", time, "params", params);
    }
}
