/*
 * Builds a crash report from stored crash records and sends it by HTTP POST to the configured URL.
 * uploadCrashes reads a saved request header and two state keys from preferences. It drops
 * old-version crash data instead of sending it. Otherwise it fills a JSON template with the
 * header, one event per crash, one device state entry and one network state entry, then starts a
 * CrashUploadThread. That thread calls sendData, which posts the body (gzipped when enabled) and
 * clears the stored crash preferences on a 2xx reply. On failure sendData calls retryConfig, which
 * waits and calls sendData again on the same thread.
 */
package com.ixreza.agent.android.comm.upload;

import android.content.Context;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.comm.data.DeviceStateInfoBean;
import com.ixreza.agent.android.comm.data.NetStateInfoBean;
import com.ixreza.agent.android.comm.data.SessionEvent;
import com.ixreza.agent.android.comm.transfer.SDKProtoHeaderBean;
import com.ixreza.agent.android.util.GsonHelper;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.ConfigFlags;
import com.ixreza.crash.CrashCollector;
import com.ixreza.json.JSONArray;
import com.ixreza.json.JSONObject;
import com.ixreza.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

//Crash信息上报实现
public final class CrashUploader {
    Logger logger;
    private Context context;
    /**
     * Counts retries across every sendData call on this instance. It is only ever incremented, so
     * at most five retries happen over the uploader's lifetime, not five per upload.
     */
    private int retryCount = 0;
    /**
     * The platform's default hostname check, applied to every HTTPS connection opened in sendData.
     */
    private HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public CrashUploader(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * Builds the whole report on the caller's thread and returns as soon as the sending thread
     * starts. Any Throwable raised while building is logged by the catch at the end, and then
     * nothing is sent.
     */
    public final void uploadCrashes(List<CrashLogBean> list) {
        try {
            // All three values come from the CrashRequestHead preferences: the serialized protocol
            // header, and the keys under which the device state and network state entries are
            // filed. The same two keys go into every event's state index, so each event points at
            // those entries.
            String crashHead = ActivityTracker.getStringPref(context, "CrashRequestHead", "crashHead");
            String crashDsiSin = ActivityTracker.getStringPref(context, "CrashRequestHead", "crashDsiSin");
            String crashNsiSin = ActivityTracker.getStringPref(context, "CrashRequestHead", "crashNsiSin");
            SDKProtoHeaderBean headerBean;
            if (AgentConfig.getInstance().debugLogEnabled.get()) {
                logger.debug("upload self crash Config headerBean: \n" + crashHead);
            }
            headerBean = GsonHelper.getInstance().fromJson(crashHead, SDKProtoHeaderBean.class);

            // The version check applies only when a header was parsed and carries a non-empty SDK
            // version.
            if (headerBean != null) {
                String mSdkVersion = headerBean.mSdkVersion;
                //如果是老版本crash文件
                if (!StringUtils.isEmpty(mSdkVersion) && StringUtils.compareVersion(mSdkVersion, "3.12.0") < 0) {
                    CrashCollector.getInstance().removeCrashes();
                    if (AgentConfig.getInstance().debugLogEnabled.get()) {
                        logger.debug("upload self crash，sdk version : " + mSdkVersion + ", lower than 3.12.0, remove crash");
                    }
                    return;
                }
            }

            // The code below overwrites these template fields: cr.e, cr.asts, cr.r, cr.ds, cr.nsi
            // and h. It overwrites cr.emt only when an exit time is stored. Every other template
            // field, such as cr.mi, is sent exactly as written here.
            JSONObject jsonObject = new JSONObject("{\n\t\"cr\": {\n\t\t\"asts\": 1637915437915,\n\t\t\"ds\": {\n\t\t\t\"f0c40c52-d193-486f-a486-30533607a12a\": {\n\t\t\t\t\"ac\": 1.1,\n\t\t\t\t\"ame\": 65.20215,\n\t\t\t\t\"sab\": 100,\n\t\t\t\t\"ib\": false,\n\t\t\t\t\"igo\": false,\n\t\t\t\t\"ot\": 1,\n\t\t\t\t\"io\": false,\n\t\t\t\t\"sa\": 4440.746,\n\t\t\t\t\"sc\": 1.1,\n\t\t\t\t\"sas\": 65125.152\n\t\t\t}\n\t\t},\n\t\t\"r\": false,\n\t\t\"emt\": 1637915436947,\n\t\t\"mi\": \"\",\n\t\t\"nsi\": {\n\t\t\t\"9cea2740-3021-4a71-af8b-a127af35a21f\": {\n\t\t\t\t\"am\": 3,\n\t\t\t\t\"dip\": \"\",\n\t\t\t\t\"dipv6\": \"\",\n\t\t\t\t\"dsi\": \"0.0.0.0\",\n\t\t\t\t\"nt\": -1,\n\t\t\t\t\"s\": -1\n\t\t\t}\n\t\t},\n\t\t\"e\": [{\n\t\t\t\"ent\": 1637915435970000,\n\t\t\t\"k\": \"crash\",\n\t\t\t\"v\": {\n\t\t\t\t\"av\": \"3.12.5(106)\",\n\t\t\t\t\"cb\": \"Caused by: java.lang.IndexOutOfBoundsException:Index: 10, Size: 2\",\n\t\t\t\t\"cg\": \"9b05a44f-1672-4070-9231-042e77c278f9\",\n\t\t\t\t\"st\": 1637915435970000,\n\t\t\t\t\"as\": \"934000@com.samplesdk.demo.business.crash.CrashActivity@@onClicked(Java\u5c42\u5d29\u6e83,0xffffffff);3012000@com.samplesdk.demo.business.crash.JavaExceptionActivity@onClicked(\u6570\u7ec4\u8d8a\u754c\u5f02\u5e38,0xffffffff)\",\n\t\t\t\t\"ed\": \"Caused by: java.lang.IndexOutOfBoundsException:Index: 10, Size: 2\\r\\nat java.util.ArrayList.get(ArrayList.java:437)\\r\\nat com.samplesdk.demo.business.crash.JavaExceptionActivity.makeArrayIndexOutOfBoundsException(JavaExceptionActivity.java:183)\\r\\nat com.samplesdk.demo.business.crash.JavaExceptionActivity.onItemClick(JavaExceptionActivity.java:89)\\r\\nat com.samplesdk.demo.base.view.recyclerview.RecyclerAdapter$1.onClick(RecyclerAdapter.java:34)\\r\\nat android.view.View.performClick(View.java:7312)\\r\\nat android.view.View.performClickInternal(View.java:7286)\\r\\nat android.view.View.access$3600(View.java:838)\\r\\nat android.view.View$PerformClick.run(View.java:28242)\\r\\nat android.os.Handler.handleCallback(Handler.java:900)\\r\\nat android.os.Handler.dispatchMessage(Handler.java:103)\\r\\nat android.os.Looper.loop(Looper.java:219)\\r\\nat android.app.ActivityThread.main(ActivityThread.java:8668)\\r\\nat java.lang.reflect.Method.invoke(Native Method)\\r\\nat com.android.internal.os.RuntimeInit$MethodAndArgsCaller.run(RuntimeInit.java:513)\\r\\nat com.android.internal.os.ZygoteInit.main(ZygoteInit.java:1109)\\r\\n\",\n\t\t\t\t\"en\": \"IndexOutOfBoundsException\",\n\t\t\t\t\"lav\": \"3.12.5(106)\",\n\t\t\t\t\"sl\": \"3.12.5(106)\",\n                \"sv\": \"3.12.5t\",\n\t\t\t\t\"si\": \"b3d3e90c-a42e-4bb7-af68-cf91b43911eb\",\n\t\t\t\t\"ti\": 1,\n\t\t\t\t\"tn\": \"main\"\n\t\t\t},\n\t\t\t\"sin\": [\"f0c40c52-d193-486f-a486-30533607a12a\", \"9cea2740-3021-4a71-af8b-a127af35a21f\"]\n\t\t}]\n\t},\n\t\"h\": {\n\t\t\"ai\": {\n\t\t\t\"an\": \"com.samplesdk.demo.test\",\n\t\t\t\"av\": \"3.12.5(106)\",\n\t\t\t\"ai\": \"YOUR_APP_ID\",\n\t\t\t\"ci\": \"\"\n\t\t},\n\t\t\"di\": {\n\t\t\t\"bn\": \"HUAWEI\",\n\t\t\t\"ch\": \"kirin980\",\n\t\t\t\"ci\": \"arm64-v8a\",\n\t\t\t\"cm\": \"AArch64 Processor rev 0 (aarch64)\",\n\t\t\t\"ds\": \"1080*2340\",\n\t\t\t\"ir\": false,\n\t\t\t\"l\": \"zh\",\n\t\t\t\"m\": \"VOG-AL00\",\n\t\t\t\"ocv\": \"REL\",\n\t\t\t\"ov\": \"harmony_2.0.0\",\n\t\t\t\"tm\": 7606.64,\n\t\t\t\"rom\": 10.0,\n\t\t\t\"di\": \"5a647183-d906-3643-ae70-40a39ca6be30\"\n\t\t},\n\t\t\"dip\": 0,\n\t\t\"dipv6\": \"\",\n\t\t\"sv\": \"3.12.5t\"\n\t}\n}");

            JSONObject cr = jsonObject.getJSONObject("cr");
            String headJson = GsonHelper.getInstance().toJson(headerBean);
            // The template's h block is replaced entirely by the serialized header bean.
            jsonObject.put("h", new JSONObject(headJson));

            // Every event shares this one array as its state index. So each crash points at the
            // single device state entry and the single network state entry added below under these
            // same keys.
            String[] mStateIndex = {crashDsiSin, crashNsiSin};
            List<SessionEvent> events = new CopyOnWriteArrayList<>();
            // An empty list still produces a report and sends it, with an empty event array.
            for (CrashLogBean mCrashLog : list) {
                //将crashlog转换为SessionEvent
                SessionEvent se = new SessionEvent();
                se.mEventTypeKey = "crash";
                // The crash time becomes the event time, and the whole crash record becomes the
                // event value.
                se.mEventTime = mCrashLog.mCrashTime;
                se.mStateIndex = mStateIndex;
                se.mEventTypeValue = mCrashLog;
                events.add(se);
            }
            String eventsJson = GsonHelper.getInstance().toJson(events);
            cr.put("e", new JSONArray(eventsJson));

            // A stored exit time of 0 is treated as absent, which leaves the template's emt value
            // in place.
            long emt = ConfigFlags.getLong("exitTime");
            if (emt != 0) {
                cr.put("emt", emt);
            }

            // asts is set to the time this report was assembled, in milliseconds.
            cr.put("asts", System.currentTimeMillis());
            cr.put("r", false);

            // ConcurrentHashMap rejects null keys. So a null crashDsiSin here, or a null
            // crashNsiSin below, throws; the catch then logs it and nothing is uploaded.
            Map<String, JSONObject> dsMap = new ConcurrentHashMap<>();

            // The device state entry is filled from fixed values, not from readings taken on the
            // device.
            DeviceStateInfoBean deviceStateInfoBean = new DeviceStateInfoBean();
            deviceStateInfoBean.mAppUsedCpu = 1.1f;
            deviceStateInfoBean.mSystemUsableMemory = 4440.746f;
            deviceStateInfoBean.mAppUsedMemory = 65.20215f;
            deviceStateInfoBean.mSystemUsedCpu = 1.1f;
            deviceStateInfoBean.mOrientationLockOpen = false;
            deviceStateInfoBean.mOrientation = 1;
            deviceStateInfoBean.mUsableStorage = 65125.152f;

            deviceStateInfoBean.mBluetoothOpen = false;
            deviceStateInfoBean.mBattery = 10;
            deviceStateInfoBean.mGpsIsOpen = false;
            String dsJson = GsonHelper.getInstance().toJson(deviceStateInfoBean);
            dsMap.put(crashDsiSin, new JSONObject(dsJson));
            if (AgentConfig.getInstance().verboseLogEnabled.get()) {
                logger.verbose(this.toString());
            }
            cr.put("ds", dsMap);


            // The network state entry fixes the type, access mode, signal and DNS server. Only the
            // IPv4 and IPv6 addresses are taken from AgentConfig.
            Map<String, JSONObject> nsMap = new ConcurrentHashMap<>();
            NetStateInfoBean netStateInfoBean = new NetStateInfoBean();
            netStateInfoBean.mNetType = -1;
            netStateInfoBean.mAccessMode = 3;
            netStateInfoBean.mSignal = -1;
            netStateInfoBean.mDnsServerIp = "0.0.0.0";
            netStateInfoBean.mDeviceIp = AgentConfig.getInstance().getDeviceIp();
            netStateInfoBean.mDeviceIpv6 = AgentConfig.getInstance().getDeviceIpv6();

            String nsJson = GsonHelper.getInstance().toJson(netStateInfoBean);
            nsMap.put(crashNsiSin, new JSONObject(nsJson));
            cr.put("nsi", nsMap);

            String s = jsonObject.toString();
            if (AgentConfig.getInstance().debugLogEnabled.get()) {
                logger.debug("upload self crash Config headerBean, total: \n" + s);
            }
            // Sending happens on a new thread, so the blocking network calls, the 10 s timeouts
            // and the retry sleeps never run on the caller's thread.
            CrashUploadThread crashUploadThread = new CrashUploadThread(this, s);
            crashUploadThread.start();
        } catch (Throwable localThrowable) {
            logger.error("Upload crash info Exception: ", localThrowable);
        }
    }

    /**
     * Posts jsonString to the config URL and returns nothing. The outcome shows only through logs,
     * clearing of the crash store, or the retry path. This runs on CrashUploadThread, and
     * retryConfig calls it again on that same thread.
     */
    void sendData(String jsonString) {
        HttpsURLConnection localHttpsURLConnection = null;
        HttpURLConnection localHttpURLConnection = null;
        String configUrl = AgentConfig.getInstance().getConfigUrl();
        InputStream readStream = null;
        OutputStream writeStream = null;
        boolean isHttp = configUrl.startsWith("http://");
        try {
            URL url = new URL(configUrl);
            if (AgentConfig.getInstance().debugLogEnabled.get()) {
                logger.info("config url：" + configUrl);
            }
            URLConnection connection = url.openConnection();
            if (!isHttp) {
                localHttpsURLConnection = (HttpsURLConnection) connection;
                localHttpsURLConnection.setHostnameVerifier(hostnameVerifier);
                localHttpsURLConnection.setRequestMethod("POST");
            } else {
                localHttpURLConnection = (HttpURLConnection) connection;
                localHttpURLConnection.setRequestMethod("POST");
            }
            // getBytes uses the platform default charset, which on Android is UTF-8. This matches
            // the charset declared in Content-Type.
            byte[] postData = jsonString.getBytes();
            // When gzip is on, the compressed bytes replace the body and the custom Br- headers
            // announce the encoding. readResponse checks the matching Br-Content-Encoding header
            // on the reply.
            if (AgentConfig.getInstance().isGzipEnabled()) {
                postData = ActivityTracker.gzipCompress(postData);
                connection.setRequestProperty("Br-Accept-Encoding", "gzip");
                connection.setRequestProperty("Br-Content-Encoding", "gzip");
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Host", url.getHost());
            // Both timeouts are 10000 ms, so one attempt can block about 10 s while connecting and
            // about 10 s on each read.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);

            connection.setRequestProperty("ProtoType", "newjson");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            if (AgentConfig.getInstance().debugLogEnabled.get()) {
                logger.debug("upload info：" + jsonString);
            }
            // If postData is null, nothing is written before the response code is requested.
            if (postData != null) {
                writeStream = connection.getOutputStream();
                writeStream.write(postData);
                writeStream.flush();
            }
            int responseCode;
            if (isHttp) {
                responseCode = localHttpURLConnection.getResponseCode();
            } else {
                responseCode = localHttpsURLConnection.getResponseCode();
            }
            // Only 2xx codes count as success. For example, 204 clears the stored crashes, while
            // 304 or 500 goes to retryConfig.
            if (responseCode >= 200 && responseCode < 300) {
                readStream = connection.getInputStream();
                String response = readResponse(connection, readStream);
                // On success the whole IxreZaCrashStore preference file (mode 0, private) is
                // cleared so the sent crashes are not uploaded again. The response body is read
                // only for the debug log.
                context.getSharedPreferences("IxreZaCrashStore", 0).edit().clear().apply();
                if (AgentConfig.getInstance().debugLogEnabled.get()) {
                    logger.debug("config success,and delete crashes catch. response code:" + response);
                }
            } else {
                if (AgentConfig.getInstance().debugLogEnabled.get()) {
                    logger.warn("service fail，retry config " + retryCount + " times. response code:：" + responseCode);
                }
                retryConfig(jsonString);
            }
        } catch (Exception e) {
            // Any exception, including a timeout or a failed cast, is retried the same way as a
            // non-2xx reply.
            logger.error("network fail，retry config " + retryCount + " times. throw the exception: ", e);
            retryConfig(jsonString);
        } finally {
            // Errors during cleanup are swallowed, so they never trigger another retry.
            try {
                if (readStream != null) {
                    readStream.close();
                }
                if (writeStream != null) {
                    writeStream.close();
                }
                if (isHttp) {
                    if (localHttpURLConnection != null) {
                        localHttpURLConnection.disconnect();
                    }
                } else if (localHttpsURLConnection != null) {
                    localHttpsURLConnection.disconnect();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Waits 10 s and then calls sendData again on the current thread. Once retryCount has reached
     * 5 it does nothing, so for a fresh uploader a failing upload is tried at most six times: the
     * first attempt, then retries 1 to 5 spaced 10 s apart. An interrupt during the wait abandons
     * the retry.
     */
    private void retryConfig(String data) {
        if (retryCount < 5) {
            retryCount++;
            try {
                Thread.sleep(10000);
                sendData(data);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Reads the stream to the end in 1024-byte chunks. It gunzips the result only if the reply's
     * Br-Content-Encoding header is exactly gzip, then decodes it with the default charset. If
     * either argument is null it returns an empty string.
     */
    private String readResponse(URLConnection connection, InputStream inputStream) {
        if (connection == null || inputStream == null) {
            return "";
        }
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        byte[] arrayOfByte = new byte[1024];
        try {
            int i;
            while ((i = inputStream.read(arrayOfByte)) != -1) {
                localByteArrayOutputStream.write(arrayOfByte, 0, i);
            }
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        }
        byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
        if (arrayOfByte2 != null) {
            String contentEncoding = connection.getHeaderField("Br-Content-Encoding");
            if (contentEncoding != null && contentEncoding.equals("gzip")) {
                try {
                    arrayOfByte2 = ActivityTracker.gunzipBytes(arrayOfByte2);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("decompress gzip exeption:", e);
                }
            }
        }
        return new String(arrayOfByte2);
    }
}
