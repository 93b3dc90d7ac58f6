// Stand-in for Huawei HMS Push's data message (not served).
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getCollapseKey() {
        return null;
    }

    public int getTtl() {
        return 0;
    }
}
