package com.pingan.papush.push.processes;

import com.pingan.papush.push.processes.models.ProcFile;

import java.io.IOException;

public class ProcessUtils {

    /**
     * Reads this process's name from /proc/self/cmdline: an app's other processes are named
     * "package:name", the main one has no colon.
     */
    public static boolean isMainProcess() {
        try {
            String name = new ProcFile("/proc/self/cmdline") {
            }.content;
            int end = name.indexOf('\0');
            return !(end < 0 ? name : name.substring(0, end)).contains(":");
        } catch (IOException e) {
            return true;
        }
    }
}
