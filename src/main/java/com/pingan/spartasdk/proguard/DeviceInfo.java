/*
 * Reads individual device, system, storage, network and sensor attributes, and most methods return
 * a fallback value instead of throwing when a read fails. Several getters first call
 * hasPermission, which reports a missing runtime permission. In that case they return an empty
 * string, 0 or -2 without touching the protected API. getDeviceId keeps a random UUID in a file
 * under the app data directory so that later calls return the same id, and getAndroidId falls back
 * to it. Values come from Android framework services, /proc and /sys files read through FileUtils,
 * a reflective Build call and an ls shell command.
 */
package com.pingan.spartasdk.proguard;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {

    public DeviceInfo() {
    }

    /**
     * Returns the default locale's language code, such as "en" or "zh", and returns "English" only
     * if reading the locale throws. getSystemLanguage behaves the same way.
     */
    public String getLanguage2() {
        String language = "English";
        try {
            language = Locale.getDefault().getLanguage();
        } catch (Exception e) {
        }
        return language;
    }

    /**
     * kernel_max holds the highest CPU index, so one is added: a file containing 7 gives 8.
     * Returns 0 if the file is missing or not a number.
     */
    public int getCpuMaxCount() {
        int count = 0;
        try {
            if (FileUtils.exists("/sys/devices/system/cpu/kernel_max")) {
                String content = FileUtils.readFile("/sys/devices/system/cpu/kernel_max");
                count = Integer.parseInt(content.trim()) + 1;
            }
        } catch (Exception e) {
        }

        return count;
    }

    /**
     * Returns an empty string when READ_PHONE_STATE is not granted or when the telephony lookup
     * throws.
     */
    public String getSimOperator(Context context) {
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        String simOperator = "";
        try {

            simOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
        } catch (Exception e) {
        }

        return simOperator;
    }

    /**
     * Returns the full text form of the current resource Configuration, or an empty string on
     * failure.
     */
    public String getConfigString(Context context) {
        String str = "";
        try {
            str = context.getResources().getConfiguration().toString();
        } catch (Exception e) {
        }

        return str;
    }

    public String getSystemLanguage() {
        String language = "English";
        try {
            language = Locale.getDefault().getLanguage();

        } catch (Exception e) {
        }

        return language;
    }

    /**
     * Gives whole hours of the raw offset, ignoring daylight saving. Integer division truncates
     * toward zero, so +8:00 (28800000 ms) gives 8, +5:30 gives 5 and -3:30 gives -3.
     */
    public int getTimeZoneOffset() {
        int timeZone = 0;
        try {
            timeZone = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);

        } catch (Exception e) {
        }

        return timeZone;
    }

    /**
     * Returns "host:port" of the system default proxy. The result is empty when no proxy host is
     * set or ACCESS_NETWORK_STATE is not granted.
     */
    public String getProxyHost(Context context) {
        if (hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return "";
        }
        String proxyHost = "";
        try {
            if (!TextUtils.isEmpty(Proxy.getDefaultHost())) {
                proxyHost = Proxy.getDefaultHost() + ":" + Proxy.getDefaultPort();
            }

        } catch (Exception e) {
        }

        return proxyHost;
    }

    /**
     * Formats the value as short side * long side * densityDpi, so it is the same in both
     * orientations. For example, a 2340 by 1080 landscape screen at 440 dpi gives "1080*2340*440".
     */
    public String getScreenInfo(Context context) {
        String screenInfo = "";
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (dm != null) {
                int minPx = Math.min(dm.widthPixels, dm.heightPixels);
                int maxPx = Math.max(dm.widthPixels, dm.heightPixels);
                int density = dm.densityDpi;
                screenInfo = minPx + "*" + maxPx + "*" + density;
            }
        } catch (Exception e) {
        }

        return screenInfo;
    }

    /**
     * Returns {total sensor count, presence mask}. The count includes every sensor, duplicates and
     * non-standard types included. The mask has the bit from getSensorTypeMap set for each
     * standard type that at least one sensor has. On failure the array stays {0, 0}, or keeps only
     * the count if the error comes after it.
     */
    public int[] getSensorInfo(Context context) {
        int[] result = new int[2];
        try {
            Integer[] specialSensorTypes = new Integer[]{Sensor.TYPE_ACCELEROMETER,
                    Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_GAME_ROTATION_VECTOR,
                    Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, Sensor.TYPE_GRAVITY,
                    Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GYROSCOPE_UNCALIBRATED, Sensor.TYPE_HEART_RATE,
                    Sensor.TYPE_LIGHT, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD,
                    Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, Sensor.TYPE_ORIENTATION,
                    Sensor.TYPE_PRESSURE, Sensor.TYPE_PROXIMITY, Sensor.TYPE_RELATIVE_HUMIDITY,
                    Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_SIGNIFICANT_MOTION, Sensor.TYPE_STEP_COUNTER,
                    Sensor.TYPE_STEP_DETECTOR, Sensor.TYPE_TEMPERATURE
            };
            HashMap<Integer, Integer> sensorType_flag = getSensorTypeMap();
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);

            result[0] = sensorList.size();

            ArrayList<Integer> sensorsFilter = new ArrayList<Integer>();
            for (Sensor sensor : sensorList) {
                sensorsFilter.add(sensor.getType());
            }
            ArrayList<Integer> sensorsFilterAll = new ArrayList(sensorsFilter);
            ArrayList<Integer> sensorsFilterSpecial = new ArrayList<Integer>();
            sensorsFilterSpecial.addAll(Arrays.asList(specialSensorTypes));
            // sensorsFilter now holds only non-standard types. Removing them from the copy on the
            // next line leaves the standard types present, possibly repeated, and the HashSet then
            // drops the repeats.
            sensorsFilter.removeAll(sensorsFilterSpecial);
            sensorsFilterAll.removeAll(sensorsFilter);
            ArrayList result1 = new ArrayList(new HashSet<>(sensorsFilterAll));
            // What remains in sensorsFilterSpecial is the standard types that have no sensor on
            // the device.
            sensorsFilterSpecial.removeAll(result1);
            // 清除设备上缺少的标准传感器对应的位
            int allFlag = 2097151;
            // 2097151 is the 21 flag bits from 1 to 1048576 all set. XOR clears a bit here because
            // each type appears only once in the list. For a device with only an accelerometer and
            // a light sensor, the 19 missing bits are cleared, leaving 1 + 256 = 257.
            for (int i = 0; i < sensorsFilterSpecial.size(); i++) {
                allFlag ^= sensorType_flag.get(sensorsFilterSpecial.get(i));
            }
            result[1] = allFlag;
        } catch (Exception e) {
        }

        return result;
    }


    /**
     * Assigns each of the 21 standard sensor types its own power of two, matching the list in
     * getSensorInfo. A listed type missing from this map would throw during unboxing there, which
     * leaves the mask at 0.
     */
    private HashMap<Integer, Integer> getSensorTypeMap() {
        // 每个标准传感器类型对应一个二进制位
        HashMap<Integer, Integer> sensorType_flag = new HashMap();
        sensorType_flag.put(Sensor.TYPE_ACCELEROMETER, 1);
        sensorType_flag.put(Sensor.TYPE_AMBIENT_TEMPERATURE, 2);
        sensorType_flag.put(Sensor.TYPE_GAME_ROTATION_VECTOR, 4);
        sensorType_flag.put(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, 8);
        sensorType_flag.put(Sensor.TYPE_GRAVITY, 16);
        sensorType_flag.put(Sensor.TYPE_GYROSCOPE, 32);
        sensorType_flag.put(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, 64);
        sensorType_flag.put(Sensor.TYPE_HEART_RATE, 128);
        sensorType_flag.put(Sensor.TYPE_LIGHT, 256);
        sensorType_flag.put(Sensor.TYPE_LINEAR_ACCELERATION, 512);
        sensorType_flag.put(Sensor.TYPE_MAGNETIC_FIELD, 1024);
        sensorType_flag.put(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 2048);
        sensorType_flag.put(Sensor.TYPE_ORIENTATION, 4096);
        sensorType_flag.put(Sensor.TYPE_PRESSURE, 8192);
        sensorType_flag.put(Sensor.TYPE_PROXIMITY, 16384);
        sensorType_flag.put(Sensor.TYPE_RELATIVE_HUMIDITY, 32768);
        sensorType_flag.put(Sensor.TYPE_ROTATION_VECTOR, 65536);
        sensorType_flag.put(Sensor.TYPE_SIGNIFICANT_MOTION, 131072);
        sensorType_flag.put(Sensor.TYPE_STEP_COUNTER, 262144);
        sensorType_flag.put(Sensor.TYPE_STEP_DETECTOR, 524288);
        sensorType_flag.put(Sensor.TYPE_TEMPERATURE, 1048576);
        return sensorType_flag;
    }

    /**
     * Gives the same count as the first entry of getSensorInfo, or 0 on failure.
     */
    public int getSensorCount(Context context) {
        int count = 0;
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            count = sensorManager.getSensorList(Sensor.TYPE_ALL).size();

        } catch (Exception e) {
        }

        return count;
    }

    /**
     * True only when the primary external storage state is MEDIA_MOUNTED, so a read-only mount
     * counts as not mounted.
     */
    public boolean isExternalStorageMounted() {
        boolean result = false;
        try {

            result = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns the total size of the data partition in KiB. The result is 0 when
     * READ_EXTERNAL_STORAGE is not granted or when the StatFs read fails.
     */
    public long getInternalStorage(Context context) {
        if (hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return 0;
        }
        long totalInternalStorage = 0L;
        try {

            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            totalInternalStorage = getBlockTotal(statFs);
        } catch (Exception e) {
        }

        return totalInternalStorage;
    }

    /**
     * Returns the total external storage in KiB, and a StatFs failure gives 0, which is distinct
     * from the -1 and -2 cases.
     */
    public long getExternalStorage(Context context) {
        //no external storage
        if (!isExternalStorageMounted()) {
            return -1;
        }
        //has external storage but not permitted
        if (hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return -2;
        }
        long totalExternalStorage = 0L;
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            totalExternalStorage = getBlockTotal(statFs);
        } catch (Exception e) {
        }

        return totalExternalStorage;
    }

    /**
     * Returns the available space on the data partition in KiB, with the same permission gate and
     * fallback as getInternalStorage.
     */
    public long getInternalStorageFree(Context context) {
        if (hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return 0;
        }

        long internalStorageFree = 0L;
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            internalStorageFree = getAvailableSize(statFs);
        } catch (Exception e) {
        }

        return internalStorageFree;
    }

    /**
     * Has the same -1, -2 and 0 cases as getExternalStorage but reports available space instead of
     * total.
     */
    public long getExternalStorageFree(Context context) {
        if (!isExternalStorageMounted()) {
            return -1;
        }
        if (hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return -2;
        }
        long externalStorageFree = 0L;
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            externalStorageFree = getAvailableSize(statFs);
        } catch (Exception e) {
        }

        return externalStorageFree;
    }

    /**
     * Returns cpu0's maximum frequency file as raw trimmed text, or an empty string if it cannot
     * be read.
     */
    public String getCpuMaxFreq() {
        String mHz = "";
        try {
            mHz = FileUtils.readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").trim();
        } catch (Exception e) {
        }

        return mHz;
    }


    /**
     * Reports root when su exists and is executable at /system/bin, or failing that at
     * /system/xbin.
     */
    public boolean isRooted() {
        //判断root

        boolean isRooted = false;
        File file1 = new File("/system/bin/su");
        if ((file1.exists()) && (canExecute("/system/bin/su"))) {
            isRooted = true;
        } else {
            File file2 = new File("/system/xbin/su");
            if ((file2.exists()) && (canExecute("/system/xbin/su"))) {
                isRooted = true;
            }
        }
        return isRooted;

    }

    /**
     * Runs ls -l on the path and checks the fourth character of the first output line, which is
     * the owner-execute slot of the mode string. "-rwsr-xr-x" gives 's' and "-rwxr-xr-x" gives
     * 'x', and both return true. "-rw-r--r--" gives '-' and returns false. An empty or short line,
     * or an IOException, gives false, and the process is destroyed in every case.
     */
    private boolean canExecute(String paramString) {
        boolean isExe = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + paramString);
            BufferedReader dis = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String string = dis.readLine();
            if ((string == null) || (string.length() < 4)) {
                return isExe;
            }
            char c = string.charAt(3);
            if ((c != 's') && (c != 'x')) {
                return isExe;
            }
            isExe = true;
        } catch (IOException e) {
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                }
            }
        }
        return isExe;
    }

    /**
     * Computes the total size in KiB as block count times block size divided by 1024. Above API 17
     * the long getters are used. The older path casts to long before multiplying so that large
     * volumes do not overflow int. For example, 30,000,000 blocks of 4096 bytes gives 120,000,000
     * KiB.
     */
    private long getBlockTotal(StatFs statFs) {
        long totalSize = 0L;
        try {

            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel > 17) {
                totalSize = (statFs.getBlockCountLong() * statFs.getBlockSizeLong()) / 1024;//总的存储空间
            } else {
                totalSize = ((long) statFs.getBlockCount() * statFs.getBlockSize()) / 1024;
            }
        } catch (Exception e) {
        }
        return totalSize;
    }

    /**
     * Uses the same calculation as getBlockTotal but with available blocks, which count only the
     * space usable by apps rather than all free space.
     */
    private long getAvailableSize(StatFs statFs) {
        long availableSize = 0L;
        try {

            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel > 17) {
                availableSize = (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()) / 1024;//可用的存储空间
            } else {
                availableSize = ((long) statFs.getAvailableBlocks() * statFs.getBlockSize()) / 1024;
            }
        } catch (Exception e) {
        }

        return availableSize;
    }

    /**
     * Calls Build's non-public static getString through reflection with the key "net.hostname".
     * Returns "unknown" when reflection fails or the result is null.
     */
    public String getHostname() {
        String hostname = "unknown";
        try {
            Method getMethod = Build.class.getDeclaredMethod("getString", String.class);
            getMethod.setAccessible(true);
            Object obj = getMethod.invoke(null, "net.hostname");
            if (obj != null) {
                hostname = obj.toString();
            }
        } catch (Exception e) {
        }
        return hostname;
    }

    /**
     * Formats the DHCP gateway address as dotted-quad text. The result is empty when
     * ACCESS_WIFI_STATE is not granted or the lookup throws.
     */
    public String getWifiGateway(Context context) {
        String gateway = "";
        if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            return gateway;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiManager wifi = wifiManager;
            DhcpInfo d = wifi.getDhcpInfo();
            gateway = Formatter.formatIpAddress(d.gateway);
        } catch (Exception e) {
        }

        return gateway;
    }

    /**
     * Searches /proc/cpuinfo for the first Processor, Hardware and Serial lines and returns their
     * trimmed values in that order. An entry with no match stays empty. Because . does not match a
     * newline here, each capture stops at the end of its line.
     */
    public String[] getCpuInfo() {
        String cpuInfo_str = FileUtils.readFile("/proc/cpuinfo");

        String[] strs = new String[3];
        strs[0] = "";
        strs[1] = "";
        strs[2] = "";
        try {
            String[] p = {"Processor\\s*:\\s*(.*)$?", "Hardware\\s*:\\s*(.*)$?", "Serial\\s*:\\s*(.*)$?"};
            for (int i = 0; i < p.length; ++i) {
                Pattern cpuInfoPattern = Pattern.compile(p[i]);
                Matcher matcher_1 = cpuInfoPattern.matcher(cpuInfo_str);
                if (matcher_1.find()) {
                    strs[i] = matcher_1.toMatchResult().group(1).trim();
                }
            }

        } catch (Exception ex) {
        }

        return strs;
    }


    /**
     * Returns milliseconds since boot, including time spent in deep sleep.
     */
    public long getElapsedTime() {
        long time = 0L;
        try {

            time = SystemClock.elapsedRealtime() ;
        } catch (Exception e) {
        }

        return time;
    }

    /**
     * Without READ_PHONE_STATE the result is "ID_" plus the stored device id. Otherwise it is
     * Settings.Secure.ANDROID_ID, or "EID_" plus the stored id when that is empty. The prefix
     * shows which source produced the value.
     */
    public String getAndroidId(Context context) {
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return "ID_" + getDeviceId(context);
        }
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return TextUtils.isEmpty(androidId) ? "EID_" + getDeviceId(context) : androidId;
    }

    /**
     * Returns an empty string unless external storage is mounted. Otherwise it reads the
     * SpartaDeviceID value stored under the app data directory. When the directory is reported
     * missing or the value is empty, it writes a fresh random UUID there and reads it back, so
     * later calls return the same id.
     */
    public String getDeviceId(Context context) {
        String result = "";
        try {
            if (isExternalStorageMounted()) {
                String path = context.getApplicationInfo().dataDir + File.separator;
                result = FileUtils.readStoredValue(path, "SpartaDeviceID");
                if (!FileUtils.exists(path) || TextUtils.isEmpty(result)) {
                    FileUtils.writeToFile(UUID.randomUUID().toString(), path, "SpartaDeviceID");
                    result = FileUtils.readStoredValue(path, "SpartaDeviceID");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    // 权限未授予时返回 true
    public static boolean hasPermission(Context context, String permission) {
        // Below API 23 this always returns false. From API 23 it uses checkSelfPermission when the
        // app targets 23 or higher, and otherwise PackageManager.checkPermission for the app's own
        // package.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.getApplicationInfo().targetSdkVersion >= 23) {
                return context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;//判断权限
            } else {
                String packageName = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                int ret = pm.checkPermission(permission, packageName);
                return ret != PackageManager.PERMISSION_GRANTED;
            }
        } else {
            return false;
        }
    }
}
