package com.pingan.pad.skyeye.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One upload: the device and app header followed by the report items. valid is false while some
 * stored data did not fit into this package.
 */
public class ReportPackage extends StatsData.StatsEntity implements EntityWriter {
    public String deviceId;
    public String appId;
    public String cookieId;
    public String sessionKey;
    public AppInfo appInfo;
    public DeviceInfo deviceInfo;
    public int networkType;
    public List<ReportItem> items = new ArrayList<ReportItem>();
    public boolean valid = true;

    /**
     * Approximate encoded size of the header, without the items.
     */
    public int estimateSize() {
        return SystemInfo.sizeOf(deviceId, appId, cookieId, sessionKey) + 64
                + (deviceInfo == null || deviceInfo.deviceInfoString == null ? 0 : deviceInfo.deviceInfoString.length());
    }

    @Override
    public void write(MsgPackWriter writer) throws IOException {
        writer.writeMap("deviceId", deviceId, "appId", appId, "cookieId", cookieId, "sessionKey", sessionKey,
                "appInfo", appInfo, "deviceInfo", deviceInfo, "networkType", networkType, "items", items,
                "valid", valid);
    }
}
