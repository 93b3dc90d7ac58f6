/*
 * Collects a snapshot of device and environment attributes and hands it to native code. init must
 * be called first, because it stores the Context, creates the DeviceInfo reader and records the
 * external storage root. getResponsed then works under the object lock. It registers a
 * light-sensor listener, fills a JSONObject with DeviceInfo values and a few local ones under
 * short keys, and adds the DeviceStateHelper status. It passes the object to
 * SpartaNativeHandler.start and removes the listener before returning. The listener's only effect
 * is to set sensorState when a reading arrives during collection.
 */
package com.pingan.spartasdk;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;

import com.pingan.spartasdk.proguard.DeviceInfo;
import com.pingan.spartasdk.proguard.DeviceStateHelper;
import com.pingan.spartasdk.proguard.FileUtils;

import org.json.JSONObject;

public class StaticSpartaHandler {
    public static final String VERSION = "2.5.0";
    public static final String TAG = "Sparta";
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed object
     * to other threads.
     */
    public static volatile StaticSpartaHandler instance = null;
    public SensorManager sensorManager = null;
    public MySensorListener sensorListener = null;
    public Sensor sensor = null;
    public int sensorState = 0;  //光线传感器状态：1 已收到数据，2 设备不支持
    /**
     * Stays empty unless external storage was mounted when init ran.
     */
    public String storagePath = "";
    public Context context = null;
    public DeviceInfo deviceInfo = null;

    public StaticSpartaHandler() {

    }

    public static StaticSpartaHandler getInstance() {

        if (instance == null) {

            synchronized (StaticSpartaHandler.class) {
                if (instance == null) {

                    instance = new StaticSpartaHandler();
                }
            }
        }
        return instance;
    }


    /**
     * Returns the native result, or an empty string when init has not stored a Context or when any
     * step throws, since exceptions in the main block are swallowed. The listener is registered
     * first so that a light reading can set sensorState to 1 before "j6" is written. The finally
     * block removes it on every path.
     */
    public synchronized String getResponsed() {
        String result = "";
        try {
            if (context == null) {
                return result;
            }
            JSONObject jsonObj = new JSONObject();
            registerSensor();

            // getCpuInfo returns three strings for the Processor, Hardware and Serial lines of
            // /proc/cpuinfo, empty where absent. getSensorInfo returns the sensor count and a
            // presence bitmask.
            String[] cpuInfo = deviceInfo.getCpuInfo();
            int[] sensorInfo = deviceInfo.getSensorInfo(context);

            jsonObj.put("e7", getFileCount(context));
            jsonObj.put("g8", deviceInfo.getCpuMaxCount());
            jsonObj.put("g9", cpuInfo[0]);
            jsonObj.put("h1", cpuInfo[1]);
            jsonObj.put("h2", deviceInfo.getScreenInfo(context));
            jsonObj.put("h3", deviceInfo.getInternalStorage(context));
            jsonObj.put("h4", deviceInfo.getInternalStorageFree(context));
            jsonObj.put("h5", deviceInfo.getTimeZoneOffset());
            jsonObj.put("h6", deviceInfo.getSystemLanguage());
            jsonObj.put("h9", deviceInfo.getSimOperator(context));
            jsonObj.put("i1", deviceInfo.getLanguage2());
            jsonObj.put("i2", deviceInfo.getElapsedTime());
            jsonObj.put("i4", cpuInfo[2]);
            jsonObj.put("i5", deviceInfo.getCpuMaxFreq());
            jsonObj.put("i6", deviceInfo.getConfigString(context));
            jsonObj.put("i7", deviceInfo.getWifiGateway(context));
            jsonObj.put("i8", deviceInfo.getHostname());
            jsonObj.put("i9", sensorInfo[0]);
            jsonObj.put("j1", deviceInfo.getProxyHost(context));
            jsonObj.put("j3", deviceInfo.getExternalStorage(context));
            jsonObj.put("j4", deviceInfo.getExternalStorageFree(context));
            jsonObj.put("j5", deviceInfo.getAndroidId(context));
            jsonObj.put("j6", sensorState);
            jsonObj.put("j7", sensorInfo[1]);
            jsonObj.put("k1", deviceInfo.getDeviceId(context));
            jsonObj.put("k2", context.getApplicationInfo().dataDir);

            // Device-state lookup has its own catch, so a failure there records "m6" as 0 instead
            // of discarding the whole snapshot, and "l8" is added only for a non-empty status
            // string.
            try {
                if (DeviceStateHelper.isActive(context)) {
                    jsonObj.put("m6", 1);
                    String stateJson = DeviceStateHelper.getStatus(context);
                    if (!stateJson.isEmpty()) {
                        jsonObj.put("l8", stateJson);
                    }
                } else {
                    jsonObj.put("m6", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                jsonObj.put("m6", 0);
            }

            result = SpartaNativeHandler.start(context, jsonObj);
        } catch (Exception e) {
        } finally {
            unregisterSensor();
        }

        return result;
    }

    /**
     * A null context is ignored, which leaves any earlier state in place. Calling init again
     * replaces the Context and DeviceInfo.
     */
    public void init(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
        deviceInfo = new DeviceInfo();
        if (deviceInfo.isExternalStorageMounted()) {
            storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    private String getNativeTest() {
        String result = "";
        result = SpartaNativeHandler.test(context);
        return result;
    }

    private byte[] getNativeTestJni() {
        byte[] result = null;
        result = SpartaNativeHandler.testjni(context, 1, "sf".getBytes());
        return result;
    }

    /**
     * When the device has no light sensor, sensorState is set to 2 and nothing is registered.
     * Exceptions are swallowed so that collection continues.
     */
    private void registerSensor() {
        try {
            sensorManager = (SensorManager) context
                    .getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {

                sensor = sensorManager
                        .getDefaultSensor(Sensor.TYPE_LIGHT);
                if (sensor == null) {
                    sensorState = 2;
                    return;
                }
                sensorListener = new MySensorListener();
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters only when listener, manager and sensor are all set, and errors are ignored.
     */
    private void unregisterSensor() {
        try {
            if (sensorListener != null && sensorManager != null && sensor != null) {

                sensorManager.unregisterListener(sensorListener, sensor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 when READ_EXTERNAL_STORAGE is not granted or when FileUtils reports that
     * storagePath does not exist. Otherwise the count comes from native code for storagePath with
     * the flag true.
     */
    private int getFileCount(Context context) {
        int number = 0;
        if (DeviceInfo.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return 0;
        }
        if (FileUtils.exists(storagePath)) {
            number = SpartaNativeHandler.getFileNums(storagePath, true);
        }

        return number;
    }


    public String getVersion() {
        return VERSION;
    }

    /**
     * Registered only for the light sensor, so any reading sets sensorState to 1, and accuracy
     * changes are ignored.
     */
    public class MySensorListener implements SensorEventListener {

        private MySensorListener() {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            sensorState = 1;
        }
    }

}
