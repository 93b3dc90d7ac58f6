/*
 * Schedules, packages and sends batched statistics to a remote collector. scheduleNext works out a
 * delay from the last response time, a stored minute interval and the session timeout, and
 * scheduleSubmit turns it into one delayed message 103 on the processing queue's handler. submit
 * builds a SubmitMessage with a gzip-compressed msgpack body and posts it as message 104.
 * onResponse clears the shared sending flag and schedules again when the acknowledged package held
 * data. A separate check thread polls a config URL whose next_time value sets that minute
 * interval, and refreshEndpoint recomputes host, token and URL before each config fetch or submit.
 */
package com.pingan.pad.skyeye.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计上报的处理类
 */
public class AnalyticsSubmitter {
    private final String tag = null;
    /**
     * Set to true at the end of every submit call, even when offline or already busy, and cleared
     * only by onResponse; while it is true, scheduleNext waits a full session timeout.
     */
    private volatile boolean sending = false;
    /**
     * Absolute time in milliseconds of the pending message 103, or -1 when submit has consumed it.
     */
    private long nextSubmitTime = -1;
    private Random random = new Random();
    private SubmitRequest request;
    private String host;
    private String scheme;
    private String endpointUrl;
    private String token;
    private static HandlerThread checkThread;
    private static Handler checkHandler;
    private static ConfigStore statsStore;

    static {
        // Appends a fixed marker suffix to a stored string once; the contains check stops it being
        // appended again on later class loads.
        String savedHash = SkyEyePrefs.getStringE();
        if (savedHash != null && !savedHash.contains("W*=(@")) {
            SkyEyePrefs.setLongtimeStringE(savedHash + "W*=(@");
        }
    }

    private AnalyticsSubmitter() {
        // Fills host, token, scheme and endpointUrl up front so that fillRequest never sees them
        // unset.
        refreshEndpoint(false);
    }

    /**
     * The instance is created when this holder class is first loaded, which the JVM does only once
     * even under concurrent calls.
     */
    public static class SingletonHolder {
        public static final AnalyticsSubmitter instance = new AnalyticsSubmitter();
    }

    public static AnalyticsSubmitter getInstance() {
        return SingletonHolder.instance;
    }

    private void scheduleSubmit(long interval) {
        long scheduleTime = System.currentTimeMillis() + interval;
        Handler processingHandler = ProcessingQueue.getHandler();
        boolean doScheduleFlag = false;
        // A new time is posted when nothing is tracked, when the queued 103 is gone, or when the
        // new time is earlier. For example, with one pending at now+60s, a 10s request replaces it
        // and a 120s request is dropped.
        if (nextSubmitTime < 0) {
            doScheduleFlag = true;
        } else if (!processingHandler.hasMessages(103)) {
            doScheduleFlag = true;
        } else if (nextSubmitTime > scheduleTime) {
            doScheduleFlag = true;
        }
        if (doScheduleFlag) {
            Message msg = Message.obtain();
            msg.what = 103;
            // Removing before sending keeps at most one message 103 queued.
            processingHandler.removeMessages(103);
            processingHandler.sendMessageDelayed(msg, interval);
            nextSubmitTime = scheduleTime;
            Logger.debugLog("Next submitting try will be in " + interval / 1000 + " seconds.");
        }
    }

    public static void triggerConfig(AnalyticsSubmitter manager) {
        manager.fetchConfig();
    }

    private void refreshEndpoint(boolean needLog) {
        try {
            CommonUtils.ensureInitialized();
            final String notebook = "(内网)";
            if (SkyEyeAnalytics.enableAutoTrack) {
                String host;
                if (SdkConfig.isDefaultMode()) {
                    scheme = "https";
                    host = ApiConstants.httpsHost;
                } else {
                    scheme = "http";
                    host = ApiConstants.httpHost;
                }
                this.host = TextUtil.decode(host);
                Logger.debugLog(scheme + " request");
                this.token = TextUtil.decode(ApiConstants.tokenValue);
                if (needLog) {
                    Logger.debugLog("数据发送到测试环境" + (SkyEyeAnalytics.enableNetwork ? notebook : ""));
                }
                // When network mode is enabled, fixed values replace the host and token chosen
                // above; the production branch does the same.
                if (SkyEyeAnalytics.enableNetwork) {
                    this.host = TextUtil.decode("FVRBRxlFV1NWFFECUldARxtGXlZeUQ8fUVxZG1VZ");
                    this.token = TextUtil.decode("UAEBHQYNGAUJDR5T");
                }
            } else {
                if (SdkConfig.isDefaultMode()) {
                    scheme = "https";
                } else {
                    scheme = "http";
                }
                Logger.debugLog(scheme + " request");
                // The same index selects from both arrays, so tokenNames must be at least as long
                // as hostNames.
                int tokenIndex = random.nextInt(ApiConstants.hostNames.length);
                this.host = CommonUtils.decodeWithKey(ApiConstants.hostNames[tokenIndex], ApiConstants.keySeed);
                this.token = CommonUtils.decodeWithKey(ApiConstants.tokenNames[tokenIndex], ApiConstants.keySeed);
                if (SkyEyeAnalytics.enableNetwork) {
                    this.host = TextUtil.decode("ABxCUlBbG1ZbWlUSQhxDVVxVGVtWXU9SXA==");
                    this.token = TextUtil.decode("UgEcAgYHGAIAFwJVBQ==");
                }
                if (needLog) {
                    Logger.debugLog("数据发送到生产环境" + (SkyEyeAnalytics.enableNetwork ? notebook : ""));
                }
            }
            // The URL carries no scheme: fetchConfig prefixes "http" and fillRequest prefixes the
            // chosen scheme. If anything throws, the catch keeps the earlier field values.
            this.endpointUrl = "://" + this.host + "/access.php?m=msgpack&sdkv=1.6.0.1&os=android&source=ty&ci=" + URLEncoder.encode(SdkConfig.getAppChannel(), "utf-8") + "&ak=" + SdkConfig.getAppId(SdkConfig.appContext);
        } catch (Throwable t) {
            Logger.logThrowable(t);
        }
    }

    private void ensureCheckThread() {
        // The thread and handler are static, so a single check thread serves the process.
        if (checkThread == null) {
            checkThread = new HandlerThread("SkyEyeCheckThread");
            checkThread.start();
            checkHandler = new SubmitHandler(this, checkThread.getLooper());
        }
        // Message 0 reaches SubmitHandler, which calls fetchConfig; the hasMessages check avoids
        // stacking duplicate polls.
        if (!checkHandler.hasMessages(0)) {
            checkHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    private void fetchConfig() {
        if (!TelephonyInfo.online)
            return;
        refreshEndpoint(false);
        // Always uses http, whatever scheme was chosen, and swaps the m=msgpack query value for
        // config.
        String configUrl = "http" + this.endpointUrl.replace("msgpack", "config");
        String responseText = DnsHttpClient.getText(configUrl, false);
        if (responseText != null) {
            try {
                JSONObject json = new JSONObject(responseText);
                int nextTimeMinutes = json.getInt("next_time");
                Logger.debugLog("get config next time: " + nextTimeMinutes);
                SkyEyePrefs.setShorttimeIntL(nextTimeMinutes);
                // A next_time of 0 saves 0, stops polling and schedules at once. Because
                // scheduleNext then sees no positive interval, it does not restart the check
                // thread's poll. A missing next_time throws JSONException, which is logged, and no
                // further poll is queued.
                if (nextTimeMinutes == 0) {
                    checkHandler.removeMessages(0);
                    scheduleNext(true);
                } else {
                    Message message0 = checkHandler.obtainMessage(0);
                    // Minutes become milliseconds, for example 5 becomes 300000.
                    checkHandler.sendMessageDelayed(message0, nextTimeMinutes * 60000);
                }
            } catch (JSONException ex) {
                Logger.logThrowable(ex);
            }
        }

    }

    private void fillRequest() {
        // The encoder is created lazily once and then refreshed with the current endpoint on each
        // submit.
        if (request == null)
            request = new GzipEntityEncoder(null, null, null);
        request.host = host;
        request.token = token;
        request.url = scheme + endpointUrl;
    }

    public final synchronized void onResponse(ResponseMessage response) {
        // Records the response time, which scheduleNext uses as the start of its elapsed time.
        SkyEyePrefs.setShorttimeLongK(System.currentTimeMillis());
        boolean hasData = false;
        if (response != null) {
            try {
                Bundle extras = response.extras;
                if (extras != null && "Analytics".equals(String.valueOf(extras.get("action")))) {
                    // A status that is not numeric throws, and the outer catch logs it.
                    int statusCode = Integer.valueOf(String.valueOf(response.extras.get("statusCode"))).intValue();
                    if (statusCode != 200) {
                        Logger.debugLog("Data submitting Failed!");
                    } else {
                        Logger.debugLog("Data submitting Succeed!");
                        StatsData.StatsEntity entity = null;
                        if (response.tag != null && (response.tag instanceof StatsData.StatsEntity)) {
                            entity = (StatsData.StatsEntity) response.tag;
                            // hasData is true only for an entity that has a payload and is not yet
                            // persisted.
                            hasData = isEntityReady(entity);
                        }
                        ReportBuilder.writeReport((ReportPackage) entity, ((SkyEyeTracker2.ProviderFactory) null).getProvider(1));
                    }
                }
            } catch (Throwable t) {
                Logger.logThrowable(t);
            }
        }
        Logger.logAll(new String[]{"Data submitting Finished!"});
        // Cleared whether the response was null, failed or succeeded, so the next submit is
        // allowed.
        sending = false;
        if (hasData) {
            try {
                scheduleNext(hasData);
            } catch (Throwable t) {
                Logger.logThrowable(t);
            }
        }
    }

    public synchronized void scheduleNext(boolean flag) {
        long interval;
        long lastActiveTime = SkyEyePrefs.getShorttimeLongK();
        long currentTime = System.currentTimeMillis();
        // The min clamps elapsed to zero if the stored time lies in the future.
        long elapsed = currentTime - Math.min(lastActiveTime, currentTime);

        long timeoutInterval = SdkConfig.sessionTimeoutMs;

        int submitInterval = SkyEyePrefs.getShorttimeIntL();
        // With a configured interval, the wait is the rest of that interval; for example, 2
        // minutes with 30s elapsed gives 90000 ms.
        if (submitInterval > 0) {
            long submitIntervalMs = submitInterval * 60000;
            interval = elapsed < submitIntervalMs ? submitIntervalMs - elapsed : 0;
            ensureCheckThread();
        } else if (flag || elapsed >= timeoutInterval) {
            interval = 0;
        } else {
            interval = timeoutInterval - elapsed;
        }

        // while a submission is in flight, wait a full session timeout
        if (sending) {
            interval = timeoutInterval;
        }

        // Keeps the delay at zero or more before it is posted.
        if (interval < 0) {
            interval = 0;
        }
        scheduleSubmit(interval);
    }

    public boolean isEntityReady(StatsData.StatsEntity entity) {
        if (entity == null || entity.payload == null)
            return false;
        // Persisted entities do not count as new data.
        if (entity.persisted)
            return false;
        return true;
    }

    public synchronized void submit() {
        // Resetting this makes the next scheduleSubmit post unconditionally.
        nextSubmitTime = -1;
        SubmitMessage submitMessage = new SubmitMessage();
        if (!TelephonyInfo.checkOnline(SdkConfig.appContext)) {
            Logger.debugLog("Network not connected!");
        } else if (sending) {
            Logger.debugLog("Data is sending...");
        } else {
            try {
                refreshEndpoint(true);
                fillRequest();
                long start = System.currentTimeMillis();
                StatsData.StatsEntity entity = ReportBuilder.preparePackage(((SkyEyeTracker2.ProviderFactory) null).getProvider(1));
                Logger.debugLog("Prepare Package cost time : " + (System.currentTimeMillis() - start));
                submitMessage.host = request.host;
                submitMessage.token = request.token;
                submitMessage.url = request.url;
                submitMessage.action = "Analytics";
                submitMessage.tag = entity;
                submitMessage.entity = entity;
                // A null entity still produces a message 104, with a null body and hasBody left
                // unset.
                if (entity == null) {
                    Logger.debugLog("No new data found!");
                    submitMessage.body = null;
                } else {
                    Logger.debugLog("New data found, Submitting...");
                    HashMap<String, Object> collectorObject = new HashMap<>(1);
                    collectorObject.put("entity", entity);
                    submitMessage.body = request.encode(collectorObject);
                    submitMessage.hasBody = true;
                }
            } catch (Throwable t) {
                Logger.logThrowable(t);
            }
        }
        // Runs on all three paths, so an offline or busy call still posts a SubmitMessage that may
        // hold only defaults.
        sending = true;
        Message followMsg = Message.obtain();
        followMsg.obj = submitMessage;
        followMsg.what = 104;
        ProcessingQueue.getHandler().sendMessage(followMsg);
    }

    /**
     * Serializes an entity to msgpack, gzips it, and tags each request with version 1.
     */
    public static final class GzipEntityEncoder extends SubmitRequest {

        public GzipEntityEncoder(String host, String token, String url) {
            this.host = host;
            this.token = token;
            this.url = url;
            this.version = 1;
        }

        @Override
        public byte[] encode(HashMap<String, Object> retList) {
            ByteArrayOutputStream byteBuffer = null;
            GZIPOutputStream gzipStream = null;
            byte[] bArray = null;
            try {
                byteBuffer = new ByteArrayOutputStream(1024);
                gzipStream = new GZIPOutputStream(byteBuffer);
                MsgPackWriter writer = new MsgPackWriter(gzipStream);
                // Only a non-null StatsEntity stored under "entity" is written; anything else
                // returns null.
                if (retList.containsKey("entity") && retList.get("entity") != null && (retList.get("entity") instanceof StatsData.StatsEntity)) {
                    StatsData.StatsEntity entity = (StatsData.StatsEntity) retList.get("entity");
                    writer.write(entity);
                    // finish writes the gzip trailer into the buffer before its bytes are copied
                    // out.
                    gzipStream.finish();
                    bArray = byteBuffer.toByteArray();
                    return bArray;
                }

            } catch (Throwable e) {
                // Any failure returns null, or the bytes if they were already copied.
                return bArray;
            } finally {
                // Closes both streams on every path, including the early returns.
                IoUtil.closeQuietly(gzipStream, byteBuffer);
            }
            return bArray;
        }
    }
}
