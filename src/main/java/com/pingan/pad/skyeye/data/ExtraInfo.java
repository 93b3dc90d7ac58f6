package com.pingan.pad.skyeye.data;

import java.io.IOException;

/**
 * Extra device data; none is collected, so it is written as an empty map.
 */
public class ExtraInfo implements EntityWriter {

    @Override
    public void write(MsgPackWriter writer) throws IOException {
        writer.writeMap();
    }
}
