/*
 * Keeps one process-wide snapshot of device readings. refresh takes the readings, and the getters
 * return the last values taken. The CPU figures are deltas against the previous sample, so refresh
 * and refreshAppCpu are synchronized: they share the sample baselines. Custom data (member id, key
 * value, extras) is only changed by its setters, and getCustomInfo copies the first two into a new
 * CustomInfo.
 */
package com.ixreza.device;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

import com.ixreza.agent.android.comm.data.CustomInfo;
import com.ixreza.agent.android.util.DataSender;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;

/**
 * The device's changing state (CPU in percent, memory and storage in MB, battery, orientation,
 * Bluetooth) and the custom data the app sets. One state id per run: sessionUuid and stateId are
 * the same value.
 */
public final class DeviceState {
    /**
     * Generated once when the class loads and fixed for the whole process. stateId is the same
     * string.
     */
    public static final String sessionUuid = java.util.UUID.randomUUID().toString();
    public static final String stateId = sessionUuid;
    private static final DeviceState INSTANCE = new DeviceState();

    private float appCpu, systemCpu, appMemory, systemAvailableMemory, availableStorage;
    private int orientation, batteryLevel;
    private boolean orientationLocked, bluetoothOpen;
    /**
     * The baseline is taken when the instance is created, so the first refreshAppCpu measures from
     * that point.
     */
    private long lastCpuTimeMs = Process.getElapsedCpuTime(), lastWallMs = SystemClock.elapsedRealtime();
    /**
     * Both start at zero, so the first readSystemCpu measures over the totals counted since boot.
     */
    private long lastSystemTotal, lastSystemIdle;
    /**
     * memberId starts as "". keyValue and extras stay null until their setters are called.
     */
    private String memberId = "";
    private String keyValue;
    private Map<String, Object> extras;

    private DeviceState() {
    }

    public static DeviceState getInstance() {
        return INSTANCE;
    }

    public static boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) DataSender.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void refresh() {
        Context context = DataSender.getContext();
        refreshAppMemory();
        refreshAppCpu(true);
        systemCpu = readSystemCpu();
        try {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
            // Divides bytes by 1048576 (1024 × 1024) to get MB, for example 2147483648 bytes
            // becomes 2048 MB.
            systemAvailableMemory = memory.availMem / 1048576f;
            availableStorage = new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() / 1048576f;
            // Landscape is reported as 2. Every other orientation, including undefined, is
            // reported as 1.
            orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
            // When the setting is missing, the default of 1 reads as rotation on, so only an
            // explicit 0 counts as locked.
            orientationLocked = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0;
            // With a null receiver, this returns the last sticky battery intent and registers no
            // receiver.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Uses integer arithmetic: level 45 at scale 50 gives 90. A scale of 0 or less
                // gives 0 and avoids a division by zero.
                batteryLevel = scale <= 0 ? 0 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothOpen = adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            // a value the device does not give keeps its last reading
        }
    }

    /** The app's memory (PSS) in MB. */
    public float refreshAppMemory() {
        Debug.MemoryInfo memory = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memory);
        // Total PSS is reported in KB, and dividing by 1024 gives MB, for example 51200 KB becomes
        // 50 MB. This method is not synchronized.
        appMemory = memory.getTotalPss() / 1024f;
        return appMemory;
    }

    /** The app's share of all cores since the last reading, in percent; the reading starts a new interval when asked. */
    public synchronized float refreshAppCpu(boolean newInterval) {
        long cpuMs = Process.getElapsedCpuTime();
        long wallMs = SystemClock.elapsedRealtime();
        long wallSpan = wallMs - lastWallMs;
        // A zero wall span leaves appCpu unchanged. Example: 400 ms of CPU time over 1000 ms on 4
        // cores gives 400 × 100 / 1000 / 4 = 10 percent.
        if (wallSpan > 0) {
            appCpu = (cpuMs - lastCpuTimeMs) * 100f / wallSpan / Runtime.getRuntime().availableProcessors();
        }
        // With newInterval false, the baseline stays put, so the next reading covers the longer
        // span since the last new interval.
        if (newInterval) {
            lastCpuTimeMs = cpuMs;
            lastWallMs = wallMs;
        }
        return appCpu;
    }

    /** Busy share of all cores from /proc/stat since the last reading; 0 where it cannot be read. */
    private float readSystemCpu() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // The first line lists the aggregate CPU counters after a label. Counting from the
            // label at index 0, the sum starts at index 1 and index 4 is idle.
            String[] parts = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < parts.length; i++) {
                total += Long.parseLong(parts[i]);
            }
            long idle = Long.parseLong(parts[4]);
            // Equal totals give 0 and avoid a division by zero. Example: if total grew by 1000 and
            // idle by 750, busy is 100 × (1 − 0.75) = 25.
            float busy = total == lastSystemTotal ? 0f
                    : 100f * (1f - (idle - lastSystemIdle) / (float) (total - lastSystemTotal));
            lastSystemTotal = total;
            lastSystemIdle = idle;
            return busy;
        } catch (Exception e) {
            // On any failure, the baselines are left unchanged, so the next successful read
            // measures from the last good one.
            return 0f;
        }
    }

    public float getAppCpu() { return appCpu; }
    public float getSystemCpu() { return systemCpu; }
    public float getAppMemory() { return appMemory; }
    public float getSystemAvailableMemory() { return systemAvailableMemory; }
    public float getAvailableStorage() { return availableStorage; }
    public boolean isOrientationLocked() { return orientationLocked; }
    public boolean isBluetoothOpen() { return bluetoothOpen; }
    public int getOrientation() { return orientation; }
    public int getBatteryLevel() { return batteryLevel; }
    public void setMemberId(String memberId) { this.memberId = memberId; }
    public String getMemberId() { return memberId; }
    public void setKeyValue(String json) { this.keyValue = json; }
    public Map<String, Object> getExtras() { return extras; }
    public void setExtras(Map<String, Object> extras) { this.extras = extras; }

    /**
     * Builds a new CustomInfo on each call with the current member id and key value. extras are
     * not copied into it.
     */
    public CustomInfo getCustomInfo() {
        CustomInfo info = new CustomInfo();
        info.mMemberId = memberId;
        info.mKeyValue = keyValue;
        return info;
    }
}
