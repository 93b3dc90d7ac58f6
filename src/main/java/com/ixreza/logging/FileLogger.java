package com.ixreza.logging;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends every message as one line to the given file; a write error is dropped.
 */
public class FileLogger extends Logger {
    private final String path;

    public FileLogger(String path) {
        this.path = path;
    }

    @Override
    protected synchronized void write(int level, String message, Throwable t) {
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(System.currentTimeMillis() + " " + level + " " + message
                    + (t == null ? "" : "\n" + Log.getStackTraceString(t)) + "\n");
        } catch (IOException ignored) {
        }
    }
}
