package com.pingan.pad.skyeye.data;

import java.io.IOException;

/**
 * A page visited in a session.
 */
public class ActivityInfo2 implements EntityWriter {
    public String name;

    @Override
    public void write(MsgPackWriter writer) throws IOException {
        writer.writeMap("name", name);
    }
}
