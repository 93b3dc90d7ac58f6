/*
 * Holds CPU, screen, memory and identifier fields, and offers both a byte-size estimate and a map
 * encoding through MsgPackWriter. The static sizeOf is also used by ReportPackage for its header
 * estimate.
 */
package com.pingan.pad.skyeye.data;

import java.io.IOException;

/**
 * Hardware and system data, sent as a type 1 item.
 */
public class SystemInfo implements EntityWriter {
    public String cpuModel;
    public int cpuCores;
    public String cpuArch;
    public float cpuFreq;
    public int screenWidth;
    public int screenHeight;
    public int cpuMinFreq;
    public int cpuMaxFreq;
    public int cpuCurFreq;
    public int cpuAvgFreq;
    public long totalMemory;
    public float screenWidthInch;
    public float screenHeightInch;
    public int densityDpi;
    public String osBuild;
    public String baseband;
    public String primaryCookieId;
    public String macAddress;
    public String networkId;
    public String hardwareId;
    public String tdId;

    /**
     * Approximate encoded size: the strings plus 5 bytes for each number and 8 per key.
     */
    public int estimateSize() {
        // 12 * 5 covers the twelve numeric fields and 21 * 8 the twenty-one keys that write emits.
        // For example, with all nine strings null the result is 9 + 60 + 168 = 237.
        return sizeOf(cpuModel, cpuArch, osBuild, baseband, primaryCookieId, macAddress, networkId, hardwareId, tdId)
                + 12 * 5 + 21 * 8;
    }

    static int sizeOf(String... values) {
        int size = 0;
        for (String value : values) {
            // A null counts 1 and a string counts its char count plus 2, so "arm64" counts 7. The
            // figure is in chars, not encoded bytes.
            size += value == null ? 1 : value.length() + 2;
        }
        return size;
    }

    @Override
    public void write(MsgPackWriter writer) throws IOException {
        writer.writeMap("cpuModel", cpuModel, "cpuCores", cpuCores, "cpuArch", cpuArch, "cpuFreq", cpuFreq,
                "screenWidth", screenWidth, "screenHeight", screenHeight, "cpuMinFreq", cpuMinFreq,
                "cpuMaxFreq", cpuMaxFreq, "cpuCurFreq", cpuCurFreq, "cpuAvgFreq", cpuAvgFreq,
                "totalMemory", totalMemory, "screenWidthInch", screenWidthInch, "screenHeightInch", screenHeightInch,
                "densityDpi", densityDpi, "osBuild", osBuild, "baseband", baseband, "primaryCookieId", primaryCookieId,
                "macAddress", macAddress, "networkId", networkId, "hardwareId", hardwareId, "tdId", tdId);
    }
}
