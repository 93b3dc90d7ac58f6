/*
 * Static lookups that are never cached, so each call reads Build, the display metrics, system
 * properties or files under /proc and /sys again. File reads go through read, which returns "" on
 * any failure, and readInt, which turns that "" into 0. getCpuInfo builds on getCpuFrequencies and
 * getCpuCores.
 */
package com.pingan.pad.skyeye.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Hardware figures from Build, the display, /proc and /sys. A value that can't be read is empty
 * or 0.
 */
public class HardwareInfo {

    /**
     * The first line of a file, or the value after ':' of its first line that starts with key.
     */
    private static String read(String path, String key) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                if (key == null) {
                    return line.trim();
                }
                // A line such as "Hardware\t: abc" yields "abc", the trimmed text after the first
                // colon; a line that starts with the key but has no colon is passed over.
                if (line.startsWith(key) && line.contains(":")) {
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs on every path, including the early returns; reader is still null if opening the
            // file failed.
            IoUtil.closeQuietly(reader);
        }
        return "";
    }

    private static int readInt(String path) {
        try {
            // An empty or non-numeric first line makes parseInt throw, and that maps to 0.
            return Integer.parseInt(read(path, null));
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Model, core count, architecture and maximum frequency in MHz.
     */
    public static String[] getCpuInfo() {
        // If no line starts with "Hardware", the "model name" line is tried instead; when both are
        // missing the model is "".
        String model = read("/proc/cpuinfo", "Hardware");
        if (model.isEmpty()) {
            model = read("/proc/cpuinfo", "model name");
        }
        // The maximum frequency is in kHz, so dividing by 1000f gives MHz as float text: 1804800
        // becomes "1804.8", and an unreadable value gives "0.0".
        return new String[]{model, String.valueOf(getCpuCores()), System.getProperty("os.arch"),
                String.valueOf(getCpuFrequencies()[1] / 1000f)};
    }

    /**
     * Minimum, maximum and current frequency of the first core and the average current frequency
     * of all cores, in kHz.
     */
    public static int[] getCpuFrequencies() {
        String dir = "/sys/devices/system/cpu/cpu";
        int sum = 0;
        // getCpuCores is evaluated on each loop test; a core whose file can't be read adds 0 but
        // still counts in the divisor.
        for (int i = 0; i < getCpuCores(); i++) {
            sum += readInt(dir + i + "/cpufreq/scaling_cur_freq");
        }
        // The average uses integer division: current readings 1000, 2000 and 2500 on 3 cores give
        // 5500 / 3 = 1833.
        return new int[]{readInt(dir + "0/cpufreq/cpuinfo_min_freq"), readInt(dir + "0/cpufreq/cpuinfo_max_freq"),
                readInt(dir + "0/cpufreq/scaling_cur_freq"), sum / getCpuCores()};
    }

    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static long getTotalMemory() {
        try {
            // A line such as "MemTotal:  3809380 kB" keeps only its digits, 3809380 kB, and times
            // 1024 gives bytes; a missing line leaves "", parseLong throws and the result is 0.
            return Long.parseLong(read("/proc/meminfo", "MemTotal").replaceAll("[^0-9]", "")) * 1024;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Total and available memory in bytes.
     */
    public static long[] getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // These figures come from the ActivityManager, not from /proc as in getTotalMemory;
        // nothing here catches a failure, so context must be non-null.
        return new long[]{info.totalMem, info.availMem};
    }

    /**
     * Total, used and free bytes of the data partition.
     */
    public static long[] getStorageStats() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Block count times block size gives bytes; free counts only the blocks available to
            // apps, so used = total - free also counts reserved blocks.
            long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
            long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            return new long[]{total, total - free, free};
        } catch (Throwable t) {
            // Any failure gives three zeros.
            return new long[3];
        }
    }

    public static int[] getScreenSize() {
        // System resources need no app context; the figures are in pixels.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static String getScreenInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Formatted as width*height*dpi, for example "1080*2340*440".
        return dm.widthPixels + "*" + dm.heightPixels + "*" + dm.densityDpi;
    }

    public static String getSerialNumber(Context context) {
        return Build.SERIAL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getCpuAbi() {
        // The first supported ABI is the preferred one; an empty array gives "".
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getHardwareName() {
        return Build.HARDWARE;
    }

    public static String getBootId() {
        // boot_id is a single line, so the first line is the whole value.
        return read("/proc/sys/kernel/random/boot_id", null);
    }

    public static String getKernelVersion() {
        return System.getProperty("os.version");
    }
}
