/*
 * Sends SDK data to the server and reads back its JSON replies. Request headers are built from the
 * config manager's app info, device info and device IPs. Config requests and queued upload bodies
 * are posted through TransportHandler, and replies are parsed into SDKResponseBean. Static helpers
 * find the application context and the process name through reflection on ActivityThread, with
 * fallbacks. requestSdkConfigEx posts to the config URL with "_ex" appended and checks the
 * server's condition lists against this device. Failures are caught and returned as null or false
 * rather than thrown.
 */
package com.ixreza.agent.android.util;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.IxreZa;
import com.ixreza.agent.android.comm.transfer.ConfigRequestBean;
import com.ixreza.agent.android.comm.transfer.SDKProtoHeaderBean;
import com.ixreza.agent.android.comm.transfer.SDKRequestBean;
import com.ixreza.agent.android.comm.transfer.SDKResponseBean;
import com.ixreza.agent.android.comm.upload.UploadRequest;
import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.config.ConfigManager;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;
import com.ixreza.ssl.DataBlock;
import com.ixreza.ssl.TransportHandler;
import com.ixreza.device.DeviceState;
import com.ixreza.device.NetworkState;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.GenericSignatureFormatError;
import java.lang.reflect.Method;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSender {
    /**
     * Shared by every caller in the process; getHandler creates it lazily and under the class
     * lock, so only one AgentHandler is ever built.
     */
    private static Handler handler;
    private Logger logger;
    /**
     * Supplies the agent, its app config and the config result that every header, URL and request
     * built here is read from.
     */
    private ConfigManager agentContext;
    private static Context appContext;

    /**
     * Caches the first non-null context; the reflective lookup is tried first and IxreZa's stored
     * context is used only when it yields nothing.
     */
    public static Context getContext() {
        if (appContext == null) {
            // ActivityThread.currentApplication is reached by reflection; invokeStaticMethod
            // returns null on any failure, and a null result leads to the IxreZa fallback below.
            Object currentApplication = invokeStaticMethod("android.app.ActivityThread", "currentApplication", null, null);
            if (currentApplication != null) {
                appContext = ((Application) currentApplication).getApplicationContext();
            }
            if (appContext == null) {
                appContext = IxreZa.getApplicationContext();
            }
        }
        return appContext;
    }


    //多进程识别
    public static String getProcessName() {
        // Tries sources in order and stops at the first non-empty name: Application.getProcessName
        // on API 28 and up, otherwise ActivityThread.currentProcessName; then /proc/<pid>/cmdline;
        // then ActivityThread.currentPackageName. It returns null if every source fails.
        String processName = null;
        int myPid = Process.myPid();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            Object currentProcessName = invokeStaticMethod("android.app.ActivityThread", "currentProcessName", null, null);
            if (currentProcessName != null) {
                processName = (String) currentProcessName;
            }
        }

        if (TextUtils.isEmpty(processName)) {
            processName = readProcessCmdline(myPid);
        }

        if (TextUtils.isEmpty(processName)) {
            Object currentPackageName = invokeStaticMethod("android.app.ActivityThread", "currentPackageName", null, null);
            if (currentPackageName != null) {
                processName = (String) currentPackageName;
            }
        }

        return processName;
    }


    // 读取进程的 cmdline 文件，获取进程名
    private static String readProcessCmdline(int pid) {
        // Any read error is printed and gives null, so getProcessName moves on to its next source.
        // trim strips leading and trailing characters up to U+0020, which includes NUL padding at
        // the end of the file.
        String processName = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return processName;
    }


    // 通过反射调用类中的静态方法
    private static Object invokeStaticMethod(String className, String methodName, Class<?>[] paramTypes, Object[] params) {
        // A null paramTypes finds a method with no parameters, and the null receiver in invoke is
        // what a static method needs. Any exception is printed and gives null, so callers cannot
        // tell a failed lookup from a method that returned null.
        Object result = null;
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod(methodName, paramTypes);
            result = method.invoke(null, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new AgentHandler();
        }
        return handler;
    }

    public DataSender(ConfigManager agentContext) {
        logger = LogManager.getLogger();
        this.agentContext = agentContext;
    }


    /**
     * Uses the header path that does not resolve a domain, so the device IPs come straight from
     * the config result.
     */
    public SDKRequestBean buildRequest() {
        SDKProtoHeaderBean sdkProtoHeaderBean = buildHeader(false);
        if (sdkProtoHeaderBean != null) {
            SDKRequestBean requestBean = new SDKRequestBean();
            requestBean.mSdkProtoHeader = sdkProtoHeaderBean;
            // When the CrashSafeGuard "safeGuard" preference is set, the header JSON and the
            // current device and network session ids are saved under CrashRequestHead, so they can
            // be read again later.
            if (ActivityTracker.getBooleanPref(agentContext.getAgent().getContext(), "CrashSafeGuard",
                    "safeGuard")) {
                String s = GsonHelper.getInstance().toJson(sdkProtoHeaderBean);
                ActivityTracker.putStringPref(agentContext.getAgent().getContext(), "CrashRequestHead",
                        "crashHead", s);
                ActivityTracker.putStringPref(agentContext.getAgent().getContext(), "CrashRequestHead",
                        "crashDsiSin", DeviceState.sessionUuid);
                ActivityTracker.putStringPref(agentContext.getAgent().getContext(), "CrashRequestHead",
                        "crashNsiSin", NetworkState.networkSessionId);
            }
            return requestBean;
        } else {
            return null;
        }
    }

    /**
     * With isTryDomain set, the config result's address is resolved through resolveIpWithRetry. An
     * empty address, a -1 result or any exception makes the whole header null, and callers treat
     * that as "no request". Without it, the stored IPv4 and IPv6 values are copied as they are.
     */
    private SDKProtoHeaderBean buildHeader(boolean isTryDomain) {
        SDKProtoHeaderBean sdkProtoHeaderBean = new SDKProtoHeaderBean();
        sdkProtoHeaderBean.mAppInfo = agentContext.getAgent().getAppConfig().getAppInfo();
        if (isTryDomain) {
            String configServer = agentContext.getConfigResult().getIpAddress();

            if (configServer == null || configServer.length() == 0) {
                return null;
            }
            try {
                long ip = ActivityTracker.resolveIpWithRetry(configServer);
                if (ip == -1) {
                if (AgentConfig.getInstance().logEnabled.get()) {
                    logger.debug("deviceip error");
                }
                return null;
                }
                sdkProtoHeaderBean.mDeviceIp = ip;
            } catch (Exception e) {
                return null;
            }
        } else {
            sdkProtoHeaderBean.mDeviceIp = agentContext.getConfigResult().getDeviceIp();
            sdkProtoHeaderBean.mDeviceIpv6 = agentContext.getConfigResult().getDeviceIpv6();
        }

        sdkProtoHeaderBean.mDeviceInfo = agentContext.getAgent().getDeviceManager().buildDeviceInfoBean();
        sdkProtoHeaderBean.mSdkVersion = Agent.getAgentVersion();
        return sdkProtoHeaderBean;
    }

    /**
     * Sends queued uploads in FIFO order and removes each one only after a reply comes back. At
     * the first failure it stops, leaving that request and all later ones in the queue. Example:
     * with three queued requests and the second failing, the first is polled, two remain, and null
     * is returned.
     */
    public SDKResponseBean sendUploadQueue(Queue<UploadRequest> uploadRequestQueue) {
        SDKResponseBean srb = null;
        // Kept outside the try so the catch block can attach the parsed response text if a
        // GenericSignatureFormatError occurs.
        String response = "";
        try {
            if (uploadRequestQueue != null && !uploadRequestQueue.isEmpty()) {
                String url = agentContext.getConfigResult().getResultAddress();
                boolean result = false;
                byte[] data = null;
                while (!uploadRequestQueue.isEmpty()) {
                    // peek rather than poll, so a request that fails to send stays at the head of
                    // the queue for the next call.
                    UploadRequest upReq = uploadRequestQueue.peek();
                    if (AgentConfig.getInstance().logEnabled.get()) {
                        logger.debug("Start send uploadRequestInfo...");
                    }
                    // The key goes into the query string of the result address, and the request's
                    // own URL is passed separately as the third argument.
                    DataBlock block = com.ixreza.ssl.TransportHandler.getInstance().post(upReq.getBody(),
                            url + "?key=" + upReq.getKey(), upReq.getUrl());
                    data = (block == null) ? null : block.data;
                    if (data != null) {
                        if (AgentConfig.getInstance().debugEnabled.get()) {
                            logger.debug("Send success, remove the last of this list");
                        }
                        result = true;
                        uploadRequestQueue.poll();
                    } else {
                        if (AgentConfig.getInstance().debugEnabled.get()) {
                            logger.debug("Send failed, break!");
                        }
                        result = false;
                        break;
                    }
                }
                // result is true only if the loop drained the queue, because any failure sets it
                // false and breaks. data therefore holds the reply to the last request, and only
                // that reply is parsed.
                if (result) {
                    srb = (SDKResponseBean) StringUtils.fromJson(new String(data), SDKResponseBean.class);
                    if (srb != null) {
                        response = srb.toString();
                    }
                    if (AgentConfig.getInstance().debugEnabled.get()) {
                        logger.debug("Response : \n" + StringUtils.formatJson(srb.toString()));
                    } else {
                        logger.debug("Upload response ok");
                    }
                    return srb;
                }
            } else {
                if (AgentConfig.getInstance().logEnabled.get()) {
                    logger.error("Error! No data can be sended! return null!");
                }
                return null;
            }
        } catch (Throwable throwable) {
            if (throwable instanceof GenericSignatureFormatError) {
                if (!TextUtils.isEmpty(response)) {
                    Statistics.setUserException("GenericSignatureFormatError", "responseString",
                            "response.toString()\n" + response);
                }
            }
            logger.logThrowable("WiseAPMSDK-Sender", throwable);
        }
        return null;
    }

    /**
     * Builds a header, serializes the request, gzips it when compression is enabled and posts it
     * to the app's config URL. It returns null for a missing header, a serialization failure, an
     * empty reply or any exception while parsing.
     */
    public SDKResponseBean requestConfig(ConfigRequestBean configRequestBean, boolean isTryDomain) {
        SDKRequestBean sdkRequestBean = new SDKRequestBean();

        SDKProtoHeaderBean sdkProtoHeaderBean = buildHeader(isTryDomain);
        if (sdkProtoHeaderBean == null) {
            return null;
        }
        sdkRequestBean.mSdkProtoHeader = sdkProtoHeaderBean;
        logger.debug("Config request ...\n" + AgentConfig.getInstance().toString());
        sdkRequestBean.mConfigRequest = configRequestBean;

        byte[] tempData = null;
        try {
            tempData = StringUtils.objectToBytes(sdkRequestBean);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.debug("Config data : \n" + StringUtils.formatJson(sdkRequestBean.toString()));
        }

        // The serialization error is only printed above, so this null check is what stops a failed
        // serialization from being posted.
        if (tempData == null) {
            return null;
        }

        try {
            byte[] zipData = ((AgentConfig.getInstance().isCompressEnabled()) ? ActivityTracker.gzipCompress(tempData) : tempData);
            byte[] data = postBytes(zipData, this.agentContext.getAgent().getAppConfig().getConfigUrl());
            if (data == null) {
                return null;
            }

            SDKResponseBean responseBean = (SDKResponseBean) StringUtils.fromJson(new String(data), SDKResponseBean.class);
            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.debug("Response : \n" + StringUtils.formatJson(responseBean.toString()));
            } else {
                logger.debug("Config response ok");
            }
            return responseBean;
        } catch (Throwable throwable) {
            logger.debug("Server's configResponse appears:" + throwable.toString());
        }
        return null;
    }

    /**
     * Same request building as requestConfig, but it posts to the config URL plus "_ex" and
     * returns a yes/no answer instead of a response bean. Any JSON error, missing key or transport
     * failure gives false.
     */
    public boolean requestSdkConfigEx(ConfigRequestBean configRequestBean) {
        SDKRequestBean sdkRequestBean = new SDKRequestBean();

        SDKProtoHeaderBean sdkProtoHeaderBean = buildHeader(false);
        if (sdkProtoHeaderBean == null) {
            return false;
        }
        sdkRequestBean.mSdkProtoHeader = sdkProtoHeaderBean;
        logger.debug("SDK Config ex request ...\n" + AgentConfig.getInstance().toString());
        sdkRequestBean.mConfigRequest = configRequestBean;

        byte[] tempData = null;
        try {
            tempData = StringUtils.objectToBytes(sdkRequestBean);
        } catch (Throwable throwable) {
            logger.debug("objectToByte error:" + throwable.toString());
        }

        if (tempData == null) {
            return false;
        }

        try {
            byte[] zipData = ((AgentConfig.getInstance().isCompressEnabled()) ? ActivityTracker.gzipCompress(tempData) : tempData);
            byte[] data = null;
            String strUrl = this.agentContext.getAgent().getAppConfig().getConfigUrl() + "_ex";
            //不同的url
            data = postBytes(zipData, strUrl);

            if (data == null) {
                return false;
            }
            String responseJson = new String(data);
            if (strUrl.endsWith("_ex")) {
                logger.debug("request url : " + strUrl);
                logger.debug("responseJson : " + responseJson);
                JSONObject jsonObject = new JSONObject(responseJson);
                // The reply nests JSON inside strings. "ld" holds a string that parses to an
                // array; each element is a string that parses to another array; each of its
                // elements is a string that parses to an object with "type" and "value".
                String ldString = jsonObject.getString("ld");
                JSONArray jsonArray = new JSONArray(ldString);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonArray2 = new JSONArray(jsonArray.getString(i));

                    for (int j = 0; j < jsonArray2.length(); j++) {
                        JSONObject jsonObject2 = new JSONObject(jsonArray2.getString(j));
                        // Only objects whose type is the string "200" are checked. The first one
                        // whose conditions all pass returns true, and later entries are never
                        // examined.
                        if ("200".equals(jsonObject2.getString("type"))) {
                            logger.debug("object : " + jsonObject2.toString());
                            boolean result = checkConditions(jsonObject2.getString("value"));
                            logger.debug("object : result : " + result);
                            if (result) {
                                return true;
                            }
                        }

                    }
                }
            }


        } catch (Exception e) {
            logger.debug("Server's sdkconfigexResponse appears:" + e.toString());
        }
        return false;
    }

    /**
     * 通过http post将数据发送至指定的url。
     *
     * @param data post的数据
     * @param url  URL地址
     * @return byte[] 服务器返回数据
     */
    private static byte[] postBytes(byte[] data, String url) {
        DataBlock block = TransportHandler.getInstance().post(data, url, null);
        return block == null ? null : block.data;
    }


    /**
     * 构造数据上传请求的消息体。
     */
    public byte[] compressRequest(SDKRequestBean requestBean) {
        try {
            logger.debug("Upload request ...");
            // This size check measures toString, not the JSON that is actually compressed.
            if (requestBean != null && requestBean.toString().length() >= 10000000) {
                return null;
            }
            GsonHelper gh = GsonHelper.getInstance();
            String requestParsed = ActivityTracker.filterUploadData(gh.toJson(requestBean));
            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.debug("Upload data : \n" + StringUtils.formatJson(requestBean.toString()));
                logger.debug("parsed upload data : \n" + StringUtils.formatJson(requestParsed));
                logger.debug("Before compress, size : " + requestParsed.getBytes().length + "B(" + requestParsed.getBytes().length / 1024 + "KB)");
            }
            byte[] zipData = ActivityTracker.gzipCompress(requestParsed.getBytes());
            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.debug("After compress, size : " + zipData.length + "B(" + zipData.length / 1024 + "KB)");
            }
            return zipData;
        } catch (OutOfMemoryError e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only if every condition in the array holds, so an empty array gives true.
     * Names, operators and values are lowercased first. Unknown names are ignored, and for the
     * version names an operator other than =, > or < also passes. A missing key or bad JSON
     * throws, and that gives false.
     */
    private static boolean checkConditions(String strValue) {
        try {
            JSONArray jsonArray = new JSONArray(strValue);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String name = object.getString("name").toLowerCase();
                String operator = object.getString("operator").toLowerCase();
                String operatorValue = object.getString("operatorValue").toLowerCase();


                if (name.equals("osversion")) {
                    // The API level is compared as a decimal string, for example "30" against an
                    // operatorValue of "29" with ">".
                    String osVersion = String.valueOf(Build.VERSION.SDK_INT);
                    if (operator.equals("=")) {
                        if (!osVersion.equals(operatorValue)) {
                            return false;
                        }
                    } else if (operator.equals(">")) {
                        // ">" passes only when compareVersion returns exactly 1, and "<" below
                        // passes only when it returns exactly -1.
                        if (StringUtils.compareVersion(osVersion, operatorValue) != 1) {
                            return false;
                        }
                    } else if (operator.equals("<")) {
                        if (StringUtils.compareVersion(osVersion, operatorValue) != -1) {
                            return false;
                        }
                    }
                }
                if (name.equals("sdkversion")) {
                    String sdkVersion = "3.12.14";
                    if (operator.equals("=")) {
                        if (!sdkVersion.equals(operatorValue)) {
                            return false;
                        }
                    } else if (operator.equals(">")) {
                        if (StringUtils.compareVersion(sdkVersion, operatorValue) != 1) {
                            return false;
                        }
                    } else if (operator.equals("<")) {
                        if (StringUtils.compareVersion(sdkVersion, operatorValue) != -1) {
                            return false;
                        }
                    }
                }
                if (name.equals("appid")) {
                    // appid ignores the operator and needs an exact match after lowercasing.
                    String appId = AgentConfig.getInstance().getAppId().toLowerCase();
                    if (!appId.equals(operatorValue)) {
                        return false;
                    }
                }
                if (name.equals("wiseid")) {
                    String wiseId = AgentContext.getInstance().getWiseId().toLowerCase();
                    // The test is reversed compared with appid: the operatorValue must contain
                    // this device's id. A list such as "a1,b2" therefore matches an id of "b2",
                    // and also any id that is a substring of that text.
                    if (!operatorValue.contains(wiseId)) {
                        return false;
                    }
                }
                if (name.equals("cputype")) {
                    String cpuType = AgentContext.getInstance().getDeviceInfo().getCpuAbi().toLowerCase();
                    boolean cpuMatched = false;
                    // Splits on runs of characters other than a-z, 0-9, "_" and "-". For example,
                    // "arm64-v8a, x86" becomes ["arm64-v8a", "x86"], and each piece must equal the
                    // ABI exactly.
                    for (String abi : operatorValue.split("[^a-z0-9_-]+")) {
                        if (abi.equals(cpuType)) {
                            cpuMatched = true;
                        }
                    }
                    if (!cpuMatched) {
                        return false;
                    }
                }
                if (name.equals("brand")) {
                    String brand = android.os.Build.BRAND.toLowerCase();
                    // As with wiseid, the brand only has to appear somewhere in operatorValue.
                    if (!operatorValue.contains(brand)) {
                        return false;
                    }
                }
            }
        } catch (Throwable throwable) {
            return false;
        }
        return true;
    }

}
