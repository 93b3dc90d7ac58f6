package com.pingan.papush.base;

/**
 * Store of each channel's registration id, keyed by the channel's sysFlag.
 */
public interface PushCallback {

    String getRegId(String sysFlag);

    void saveRegId(String sysFlag, String regId);
}
