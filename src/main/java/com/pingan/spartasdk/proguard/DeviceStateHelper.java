package com.pingan.spartasdk.proguard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import org.json.JSONObject;

/**
 * Device state for the fingerprint: m6 tells whether the device is in use (screen interactive),
 * l8 holds the battery state as JSON.
 */
public class DeviceStateHelper {

    public static boolean isActive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    /** Level, scale, status and plugged of the sticky battery broadcast; "{}" when there is none. */
    public static String getStatus(Context context) {
        JSONObject status = new JSONObject();
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            try {
                status.put("level", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
                status.put("scale", battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
                status.put("status", battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
                status.put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
            } catch (Exception e) {
            }
        }
        return status.toString();
    }
}
