/*
 * Encodes Java values as MsgPack on an output stream. Beans call writeMap with their fields, and
 * write picks an encoding from the runtime type, calling itself for EntityWriters, map entries and
 * collection items. writeMap and write share one depth counter that tracks nesting, so the packer
 * is flushed once, when the outermost call returns.
 */
package com.pingan.pad.skyeye.data;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

/**
 * Writes values in the MsgPack format through msgpack-core. Maps, collections and EntityWriters
 * are written recursively; the stream is flushed when the outermost value is complete.
 */
public class MsgPackWriter {
    private final MessagePacker packer;
    /**
     * Raised on entry to write and writeMap and lowered in done; a value of 0 means the top-level
     * value is finished.
     */
    private int depth = 0;

    public MsgPackWriter(OutputStream out) {
        packer = MessagePack.newDefaultPacker(out);
    }

    /**
     * The bytes MsgPack uses for an int: 1 for a fixint, 2 for int8/uint8, 3 for int16/uint16,
     * else 5; for example 200 gives 2 and -200 gives 3.
     */
    public static int sizeOfInt(int value) {
        if (value >= -32 && value <= 127) {
            return 1;
        }
        if (value >= -128 && value <= 255) {
            return 2;
        }
        return value >= -32768 && value <= 65535 ? 3 : 5;
    }

    /**
     * Writes a map from alternating keys and values, as the beans write their fields.
     */
    public void writeMap(Object... keyValues) throws IOException {
        depth++;
        // The header counts half the arguments, so 6 arguments give 3 entries; the keys are
        // written like any other value, through write.
        packer.packMapHeader(keyValues.length / 2);
        for (Object item : keyValues) {
            write(item);
        }
        done();
    }

    public void write(Object value) throws IOException {
        depth++;
        if (value == null) {
            packer.packNil();
        } else if (value instanceof EntityWriter) {
            ((EntityWriter) value).write(this);
        } else if (value instanceof String) {
            packer.packString((String) value);
        } else if (value instanceof Boolean) {
            packer.packBoolean((Boolean) value);
        } else if (value instanceof Float) {
            packer.packFloat((Float) value);
        } else if (value instanceof Double) {
            packer.packDouble((Double) value);
        } else if (value instanceof Number) {
            // Numbers other than Float and Double, such as Integer and Long, are packed through
            // their long value.
            packer.packLong(((Number) value).longValue());
        } else if (value instanceof byte[]) {
            packer.packBinaryHeader(((byte[]) value).length);
            packer.writePayload((byte[]) value);
        } else if (value instanceof Map) {
            packer.packMapHeader(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are turned into strings, so a map keyed by numbers is written with string
                // keys.
                write(String.valueOf(entry.getKey()));
                write(entry.getValue());
            }
        } else if (value instanceof Collection) {
            packer.packArrayHeader(((Collection<?>) value).size());
            for (Object item : (Collection<?>) value) {
                write(item);
            }
        } else {
            // Any other type is written as its toString text.
            packer.packString(String.valueOf(value));
        }
        done();
    }

    private void done() throws IOException {
        // Flushing only when depth drops to 0 avoids one flush per nested value.
        if (--depth == 0) {
            packer.flush();
        }
    }
}
