/*
 * Carries device data and writes it as one MsgPack map of eighteen named entries. extraInfo is an
 * EntityWriter, so it is written in place as a nested map by its own write, and a null one becomes
 * nil.
 */
package com.pingan.pad.skyeye.data;

import java.io.IOException;

/**
 * The device's data in a package.
 */
public class DeviceInfo implements EntityWriter {
    public String deviceInfoString;
    public String model;
    public String cpuCount;
    public int networkStatus;
    public String deviceSerial;
    public String brand;
    public String phoneInfo;
    public String cpuAbi;
    public int timezoneOffset;
    public String osVersion;
    public long bootTime;
    public String networkOperator;
    public String simOperator;
    public String serialNo;
    public String emptyField;
    public ExtraInfo extraInfo;
    public int isMobile;
    public int networkType;

    /**
     * The model DeviceIdHelper stores; it is the hardware name that DeviceIdHelper2 compares it with.
     */
    public static String getModel() {
        return HardwareInfo.getHardwareName();
    }

    @Override
    public void write(MsgPackWriter writer) throws IOException {
        // Arguments must stay in key/value pairs: the header declares half the argument count as
        // entries, so these 36 arguments give 18 entries, and the order here is the order of the
        // entries in the map.
        writer.writeMap("deviceInfoString", deviceInfoString, "model", model, "cpuCount", cpuCount,
                "networkStatus", networkStatus, "deviceSerial", deviceSerial, "brand", brand, "phoneInfo", phoneInfo,
                "cpuAbi", cpuAbi, "timezoneOffset", timezoneOffset, "osVersion", osVersion, "bootTime", bootTime,
                "networkOperator", networkOperator, "simOperator", simOperator, "serialNo", serialNo,
                "emptyField", emptyField, "extraInfo", extraInfo, "isMobile", isMobile, "networkType", networkType);
    }
}
