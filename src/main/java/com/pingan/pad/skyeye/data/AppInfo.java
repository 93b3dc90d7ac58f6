/*
 * Carries the app's package data and writes it as one MsgPack map of eight named entries, in field
 * order, through MsgPackWriter.writeMap; a null string field is written as nil.
 */
package com.pingan.pad.skyeye.data;

import java.io.IOException;

/**
 * The app's data in a package. getInstance() is PackageInfoCache's, whose getters fill it.
 */
public class AppInfo extends PackageInfoCache implements EntityWriter {
    public String packageName;
    public String version;
    public String versionCode;
    public long lastRunTime;
    public String sdkVersion;
    public String channel;
    public long firstInstallTime;
    public long lastUpdateTime;

    @Override
    public void write(MsgPackWriter writer) throws IOException {
        // Keys and values alternate, so these 16 arguments give a map header of 8 entries; the
        // long fields go through write's Number branch as integers.
        writer.writeMap("packageName", packageName, "version", version, "versionCode", versionCode,
                "lastRunTime", lastRunTime, "sdkVersion", sdkVersion, "channel", channel,
                "firstInstallTime", firstInstallTime, "lastUpdateTime", lastUpdateTime);
    }
}
