package com.pingan.papush.push.util;

import android.content.Context;

import com.pingan.papush.push.device.DeviceIdManager;

public class DeviceIdUtils {

    /**
     * The SDK's device id, kept in the store that the new-storage switch picks.
     */
    public static String getDeviceId(Context context) {
        return DeviceIdManager.getDeviceId(context, PushUtil.isNewDevStorage());
    }
}
