/*
 * Gathers the agent's monitoring data into upload snapshots and sends them to the server as
 * compressed requests. `addUploadData` and `addCrashUploadData` build `UploadDataBean` snapshots
 * and put them in `uploadDataQueue`. `upload(type)` drains that queue, adds a fresh snapshot
 * according to the upload type, and `mergeRequests` compresses each request bean into the shared
 * `uploadRequestQueue`, which is capped by count and by total KB. `sendRequests` passes that whole
 * queue to the request sender when the network allows and hands the response to
 * `UploadResponseHandler`. `createUploadData` and `collectSessionEvents` read many collectors and
 * clear them, while `buildInteractResult` trims method, thread and memory traces to the current
 * page's time window; lifecycle methods it cannot yet place are carried between calls in
 * `pendingMethodInfos`.
 */
package com.ixreza.agent.android.comm.upload;

import android.os.SystemClock;

import com.ixreza.useraction.UserAction;
import com.ixreza.useraction.UserActionTracker;
import com.ixreza.agent.android.comm.data.ActionBean;
import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.comm.data.DefinedCrashLogBean;
import com.ixreza.agent.android.comm.data.ForegroundStageBean;
import com.ixreza.agent.android.comm.data.InteractResultBean;
import com.ixreza.agent.android.comm.data.LagResultBean;
import com.ixreza.agent.android.comm.data.LaunchBean;
import com.ixreza.agent.android.comm.data.LiveStreamBean;
import com.ixreza.agent.android.comm.data.LiveStreamRealTimeDataBean;
import com.ixreza.agent.android.comm.data.MemoryCpuInfoBean;
import com.ixreza.agent.android.comm.data.MethodInfoBean;
import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.comm.data.SessionEvent;
import com.ixreza.agent.android.comm.data.StateChangeBean;
import com.ixreza.agent.android.comm.data.ThirdContentBean;
import com.ixreza.agent.android.comm.data.ThirdInfoBean;
import com.ixreza.agent.android.comm.data.ThreadInfoBean;
import com.ixreza.agent.android.comm.data.VideoCallBean;
import com.ixreza.agent.android.comm.data.ViewBean;
import com.ixreza.agent.android.comm.data.WebViewErrorBean;
import com.ixreza.agent.android.comm.data.WebViewInfoBean;
import com.ixreza.agent.android.comm.transfer.SDKRequestBean;
import com.ixreza.agent.android.comm.transfer.SDKResponseBean;
import com.ixreza.agent.android.comm.transfer.UploadDataBean;
import com.ixreza.agent.android.comm.transfer.UploadDataRequestBean;
import com.ixreza.agent.android.net.backup.BackupRecorder;
import com.ixreza.agent.android.util.AgentFlags;
import com.ixreza.agent.android.util.GsonHelper;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;
import com.ixreza.config.ConfigManager;
import com.ixreza.config.ConfigResponseHandler;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.crash.CrashCollector;
import com.ixreza.crash.CrashStore;
import com.ixreza.device.DeviceState;
import com.ixreza.device.DeviceStateModule;
import com.ixreza.device.NetworkState;
import com.ixreza.errqueue.ErrorResultQueue;
import com.ixreza.bridge.HybridBridge;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;
import com.ixreza.netqueue.NetResultQueue;
import com.ixreza.trace.TraceSettings;
import com.ixreza.activity.ActivityTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Holds queues and flags that live across upload calls, so a single instance per agent is assumed
 * by the exit, crash and pending-method logic below.
 */
public final class UploadExecutor {
    private Logger logger;
    private AgentContext agent;
    private ConfigManager configExecutor;
    private UploadResponseHandler responseHandler;
    /**
     * Set to true by the constructor and copied into the `mHasActionResult` of every request bean
     * built here; nothing in this class sets it back to false.
     */
    private boolean hasActionResult = false; // 是否带有交互数据
    /**
     * Snapshots waiting for the next `upload` call. The add methods fill it, `drainUploadQueue`
     * empties it, and it is discarded entirely when `canUpload` says no.
     */
    private Queue<UploadDataBean> uploadDataQueue; // 数据缓存队列
    /**
     * Compressed requests kept between upload calls. `mergeRequests` appends to it and evicts the
     * oldest entries, and the whole queue, not only the requests built in the current call, is
     * handed to the sender.
     */
    private Queue<UploadRequest> uploadRequestQueue; // 请求缓存队列
    /**
     * Running total of the queued request sizes in whole KB, using integer division per request.
     * For example, a 3,500-byte body adds 3 and a 900-byte body adds 0. It grows on each offer and
     * shrinks on each eviction.
     */
    private int queuedSizeKb = 0; // UD 缓存大小 KB
    /**
     * Static and set only by the exit upload. From then on, every `sendRequests` call also writes
     * the pending request queue to the file `exit_upload_new`.
     */
    private static boolean exiting = false;
    /**
     * Simple method names that `filterMethodInfo` keeps in `pendingMethodInfos` when they fall
     * outside the page window being processed.
     */
    private List<String> lifecycleMethodNames = Arrays.asList("onCreate", "onCreateView", "onStart", "onResume");
    /**
     * Synchronized because it is shared between `filterMethodInfo`, which adds to it, and
     * `buildInteractResult`, which reads and removes from it. Entries survive across uploads until
     * a later page claims them.
     */
    private List<MethodInfoBean> pendingMethodInfos = Collections.synchronizedList(new ArrayList<MethodInfoBean>());
    /**
     * Built lazily once from the app key and the wise id, then reused as the first key of every
     * `UploadRequest`.
     */
    private String uploadKey = null; // 同一session里使用同一个key值
    /**
     * Volatile guard so that only the first exit upload proceeds; later exit calls put the drained
     * snapshots back and return -1.
     */
    private volatile boolean exitHandled = false;   // 防止退出上传重复进行
    /**
     * `collectSessionEvents` drops a stored crash log whose `toString()` hash equals this value.
     */
    private int crashHash = -1;

    // 构造方法
    public UploadExecutor(AgentContext agent, ConfigManager config) {
        // Both queues are `ConcurrentLinkedQueue`, so producers can offer without locking, while
        // drains and clears additionally synchronize on the queue object. The response handler
        // receives this executor as its owner.
        this.logger = LogManager.getLogger();
        this.agent = agent;

        this.configExecutor = config;
        this.responseHandler = new UploadResponseHandler(this);
        this.uploadDataQueue = new ConcurrentLinkedQueue<>();
        this.hasActionResult = true;
        this.uploadRequestQueue = new ConcurrentLinkedQueue<>();

    }

    // 是否允许上传：有崩溃保护标记，或上传响应需要监控，或配置有效
    public final boolean canUpload() {
        // Any one of three conditions allows uploading, checked in order. The crash safe-guard
        // preference wins regardless of config state. Next comes a received response that still
        // asks for tracing, and last an expired but ready config.
        if (ActivityTracker.getBooleanPref(agent.getContext(), "CrashSafeGuard", "safeGuard")) {
            return true;
        } else if (responseHandler.isResponded() &&
                responseHandler.isNeedTrace()) {
            return true;
        } else if (configExecutor.isConfigExpired() &&
                configExecutor.isConfigReady()) {
            return true;
        } else {
            return false;
        }
    }

    // 配置是否有效，可以继续监控
    public final boolean shouldTrace() {
        // With no config manager at all, this returns true so tracing continues. Otherwise both a
        // ready config and a response handler that still wants tracing are required.
        if (configExecutor == null) {
            logger.debug("Network is not available, mConfigExecutor == null");
            return true;
        } else if (configExecutor.isConfigReady() &&
                responseHandler != null && responseHandler.isNeedTrace()) {
            return true;
        }
        logger.info("No need to trace from Config or Upload");
        return false;
    }

    /**
     * Returns -1 when the agent is not started, when uploading is not permitted, on a repeated
     * exit, on a crash before the state monitor is ready, or when sending does not complete;
     * otherwise it returns the response code from `sendRequests`. `uploadType` follows the case
     * labels below, and any other value takes the default branch.
     */
    public final int upload(int uploadType) {
        if (!AgentConfig.getInstance().isStarted()) {
            return -1;
        }

        // When uploads are not allowed, queued snapshots are thrown away instead of being kept for
        // later, so nothing builds up while tracing is off.
        if (!canUpload()) {
            logger.info("Timer, clear saved datas and return");
            // Locking the queue object serializes this clear with `drainUploadQueue` and any other
            // clear on the same queue.
            synchronized (uploadDataQueue) {
                while (!uploadDataQueue.isEmpty()) {
                    uploadDataQueue.poll();
                }
            }
            return -1;
        }
        logger.debug("****************************************timer uploading****************************************");
        // The drain happens before the switch. The early returns for a repeated exit and for a
        // crash before the state monitor is ready put these beans back in the queue.
        List<UploadDataBean> dataNeedToSendList = drainUploadQueue(); // 全部队列数据
        // 外部产品传递的用户行为字段
        try {
            // The bridge's page key list is reset once per upload cycle under its own lock; any
            // exception is swallowed so the upload continues.
            synchronized (IxreZaJavaScriptBridge.getInstance().mPageKeyList) {
                IxreZaJavaScriptBridge.getInstance().mPageKeyList.clear();
            }
        } catch (Exception e) {
        }
        // 数据制造工具直接执行上传最新一个，不需要移除
        if (DataMakerTest.getInstance().needMakeData()) {
            if (!dataNeedToSendList.isEmpty()) {
                int repeatCount = DataMakerTest.getInstance().getRepeatCount();
                logger.debug("uploading make test data size:" + repeatCount);
                UploadDataBean uploadData = dataNeedToSendList.get(dataNeedToSendList.size() - 1);
                for (int i = 0; i < repeatCount; i++) {
                    dataNeedToSendList.add(uploadData);
                }
                DataMakerTest.getInstance().resetRepeatCount();
            }
        }
        // These flags decide how many request beans are built and what each snapshot holds:
        // `addCurDetail` is passed as `isSend` and `addHisDetailData` as `isExit` to
        // `createUploadData`.
        List<UploadDataRequestBean> uploadRequestBeanList = new ArrayList<>();
        boolean sendLeftData = false;   // 标记是否需要发送剩余数据
        boolean addCurDetail = false;   // 标记是否带当前内存和线程
        boolean addHisDetailData = true;    // 标记是否带之前历史内存和线程
        boolean singleSend = false;     // 标记是否发送单个数据
        boolean needCheckNetState = false;  // 标记是否需要检测网络状态
        // Exactly one of `sendLeftData` and `singleSend` starts true. The switch below can also
        // turn `singleSend` on when queued data exists, for example on exit.
        if (dataNeedToSendList.size() > 0) {
            sendLeftData = true;   // 有剩余数据需要发送
        } else {
            // 如果没有需要上传的数据，就发送单个数据
            singleSend = true;
        }
        // Worked cases: a timer upload with 3 queued snapshots builds one bean of 3+1 snapshots
        // with history off; a timer upload with an empty queue builds one single-snapshot bean
        // with history on; an exit upload with 2 queued snapshots builds two beans, one of 3
        // snapshots and one of 1.
        switch (uploadType) {
            case 1: // UPLOAD_TYPE_EXIT
                AgentConfig.log.verbose("UPLOAD_TYPE_EXIT");
                logger.debug("UPLOAD_TYPE_EXIT");
                // The snapshots were already drained before the switch, so they are put back for a
                // later upload rather than lost.
                if (exitHandled) {
                    uploadDataQueue.addAll(dataNeedToSendList);
                    return -1;
                }
                // `exiting` is static and never reset here, so every later `sendRequests` in this
                // process also persists the request queue. `singleSend` is forced, so an exit
                // always sends a current snapshot with current detail.
                exitHandled = true;
                exiting = true;
                singleSend = true;
                addCurDetail = true;
                break;

            case 2: // UPLOAD_TYPE_BACKGROUND
                AgentConfig.log.verbose("UPLOAD_TYPE_BACKGROUND");
                logger.debug("UPLOAD_TYPE_BACKGROUND");
                // Background uploads only attach the current detail when there is nothing left
                // over to send.
                if (!sendLeftData) {
                    // 如果没有要发送的剩余数据，就发单个数据，并带当前内存和线程
                    singleSend = true;
                    addCurDetail = true;
                } else {
                    // 有剩余数据时不带历史内存和线程
                    addHisDetailData = false;
                }
                break;

            case 3: // UPLOAD_TYPE_TIMER
                AgentConfig.log.verbose("UPLOAD_TYPE_TIMER");
                logger.debug("UPLOAD_TYPE_TIMER");
                // Timer and immediate uploads are the only types that may be held back on a poor
                // network in `sendRequests`.
                needCheckNetState = true;
                if (!sendLeftData) {
                    // 没有剩余数据时发送单个数据
                    singleSend = true;
                } else {
                    // 有剩余数据时不带历史内存和线程
                    addHisDetailData = false;
                }
                break;

            case 4: // UPLOAD_TYPE_IMDTLY
                AgentConfig.log.verbose("UPLOAD_TYPE_IMDTLY");
                logger.debug("UPLOAD_TYPE_IMDTLY");
                // An immediate upload sends a lone single snapshot only when the queue was empty.
                // Otherwise it sends only the drained list plus one fresh snapshot.
                needCheckNetState = true;
                addHisDetailData = false;
                break;

            case 5: // UPLOAD_TYPE_CRASH
                AgentConfig.log.verbose("UPLOAD_TYPE_CRASH");
                logger.debug("UPLOAD_TYPE_CRASH");
                // Before the state monitor is ready, a crash upload only makes sure a config
                // manager exists, has it build a request, and requeues the drained data to be sent
                // later.
                if (!agent.getStateMonitor().isReady()) {
                    if (configExecutor == null) {
                        configExecutor = new ConfigManager(agent);
                    }
                    configExecutor.getRequestSender().buildRequest();
                    uploadDataQueue.addAll(dataNeedToSendList);
                    return -1;
                }
                addHisDetailData = false;
                break;

            default:
                // Unknown types behave like an immediate upload without the network quality check.
                addHisDetailData = false;
                break;
        }

        // 如果剩余多个数据，就尝试发多个
        if (sendLeftData) {
            logger.debug("uploadExecute multiUpload");
            // The fresh snapshot is appended last, so `mergeRequests` keys this bean by the fresh
            // snapshot's monitor time. Only the fresh snapshot gets `fillStatmainAndTime` here;
            // drained snapshots keep the values they were built with.
            UploadDataRequestBean tempUploadRequestBean = new UploadDataRequestBean();
            UploadDataBean tempUploadData = createUploadData(addCurDetail, addHisDetailData);
            fillStatmainAndTime(tempUploadData);
            dataNeedToSendList.add(tempUploadData);
            tempUploadRequestBean.mUploadDatas = dataNeedToSendList;

            tempUploadRequestBean.mHasActionResult = hasActionResult;
            uploadRequestBeanList.add(tempUploadRequestBean);
        }

        // 如果不发多个数据或者需要单个数据就尝试发单个数据
        if (singleSend || !sendLeftData) {
            // `singleSend` is already true whenever `sendLeftData` is false, so this block runs
            // exactly when `singleSend` is set. Each `createUploadData` call reads and clears the
            // collectors, so two snapshots built in one upload do not share events.
            logger.debug("uploadExecute singleUpload");
            UploadDataRequestBean tempUploadRequestBean = buildSingleUploadDataRequestBean(addCurDetail,
                    addHisDetailData); // 要发送的数据
            // The builder returns null only if the agent stopped between the start check above and
            // this call.
            if (tempUploadRequestBean != null) {
                uploadRequestBeanList.add(tempUploadRequestBean);
            }
        }

        // The backup snapshot is saved before sending, so it is written even when the send later
        // fails or is deferred.
        if (AgentConfig.getInstance().backupEnabled.get()) {
            BackupRecorder.getInstance().saveToFile(AgentConfig.getInstance().getBackupData());
        }
        // Both the request beans built here and any older requests still queued go out through
        // `sendRequests`.
        return sendRequests(uploadRequestBeanList, needCheckNetState);
    }

    // 构建只含一个当前数据的上传请求，agent未启动时返回空
    private UploadDataRequestBean buildSingleUploadDataRequestBean(boolean addCurDetail, boolean addHisDetailData) {
        // A second started check is made because this builder does not rely on its caller having
        // checked. `fillStatmainAndTime` runs after creation so the config monitor time offset is
        // applied to the new snapshot.
        if (!AgentConfig.getInstance().isStarted()) {
            return null;
        }
        UploadDataBean uploadData = createUploadData(addCurDetail, addHisDetailData);
        UploadDataRequestBean uploadRequestBean = new UploadDataRequestBean();
        logger.debug("*****************************************uploading single data*****************************************");
        fillStatmainAndTime(uploadData);
        uploadRequestBean.mUploadDatas = new ArrayList<>();
        uploadRequestBean.mUploadDatas.add(uploadData);
        uploadRequestBean.mHasActionResult = hasActionResult;
        return uploadRequestBean;
    }

    public final void clearRequestQueue() {
        // All compressed requests are dropped under the queue lock; nothing from them is sent
        // afterwards.
        synchronized (uploadRequestQueue) {
            while (!uploadRequestQueue.isEmpty()) {
                uploadRequestQueue.poll();
            }
        }
    }

    private int sendRequests(List<UploadDataRequestBean> uploadRequestBeanList, boolean needCheckNetState) {
        // Starts at -1, which is returned unchanged when there is no network, so callers see the
        // same value as for other skipped uploads.
        int responseCode = -1;
        if (agent == null) {
            AgentConfig.log.debug("UploadExecutor send mAgentImpl == null");
        }
        logger.debug("dataNeedToSendList send uploadRequestBeanList size="
                + uploadRequestBeanList.size());
        // `mergeRequests` returns the shared `uploadRequestQueue` itself, so the exit file below
        // holds every pending request, not only the new ones.
        Queue<UploadRequest> reqQueue = mergeRequests(uploadRequestBeanList); // 先进行请求合并
        // On exit, the queue is written as JSON followed by a newline before any network attempt,
        // so it persists even if the process ends before the response. The file is deleted only
        // after a response code of 19 or 80.
        if (exiting) {
            try {
                GsonHelper.getInstance();
                String json = GsonHelper.toJson(reqQueue);
                logger.info("The need to save info: " + json);
                StringUtils.writeFile(agent.getContext(), "exit_upload_new", json + "\n");
            } catch (Exception e) {
                logger.info("exit upload save Exception: " + e);
            }
        }
        // 请求队列，如果有网络就发送
        if (agent.getStateMonitor().getNetworkState().isAvailable()) {
            // On a poor network, message 8 is scheduled 600,000 ms (10 minutes) ahead and nothing
            // is sent. On a good network, any pending message 8 is removed so that check does not
            // fire.
            if (needCheckNetState) {
                logger.debug("uploadexcutor needCheckNetState");
                // 网络不好时保留缓存数据，定时检查网络
                if (!agent.getStateMonitor().isNetworkGood()) {
                    logger.info("Network poor, start checking network timely");
                    if (agent.getHandler() != null) {
                        agent.getHandler().sendEmptyMessageDelayed(8,
                                600000L);
                    }
                    return -1;
                } else {
                    if (agent.getHandler() != null) {
                        agent.getHandler().removeMessages(8);
                    }
                }
            }
            SDKResponseBean dataReponse = null;
            try {
                // The sender receives the whole persistent queue; any exception during sending
                // ends the call with -1 and leaves the collected crash data uncleared.
                int uploadQueueSize = uploadRequestQueue.size();
                logger.info("#####upload size=" + uploadQueueSize);
                dataReponse = configExecutor.getRequestSender().sendUploadQueue(uploadRequestQueue); // 发送请求
            } catch (Exception e) {
                logger.warn("Exception , return");
                AgentConfig.log.warn("Upload exception , return");
                return -1;
            }
            // Collected crash and custom exception data are cleared only after a response
            // containing an upload payload arrives, so after a null response they are read again
            // by the next snapshot.
            if (dataReponse == null) {
                logger.warn("receive dataReponse null!!!!!!!!!!!");
                return -1;
            }
            if (dataReponse.mUploadDataResponse == null) {
                logger.warn("receive mUploadDataResponse null!!!!!!!!!!!");
                return -1;
            }
            // Custom exceptions and the crash collector are cleared before the response is
            // handled, and the response code is read only after `handleResponse` has updated it.
            agent.getCustomExceptionStore().clearUserCrashes(); // 清空自定义异常
            agent.getCrashStore().log.info("#del crash");
            CrashCollector.getInstance().clear(); // 清空异常
            responseHandler.handleResponse(dataReponse.mUploadDataResponse); // 处理响应
            // The saved exit file is removed only for an exit upload whose handled response code
            // is 19 or 80; any other code leaves it on disk.
            if (exiting &&
                    (responseHandler.getResponseCode() == 19
                            || responseHandler.getResponseCode() == 80)) {
                StringUtils.deleteFile(agent.getContext(), "exit_upload_new");
                logger.info("exit upload success! delete the save info!");
            }
            responseCode = responseHandler.getResponseCode();
        } else {
            logger.debug("No network access or not available, upload next time");
        }

        return responseCode;
    }

    public final UploadResponseHandler getResponseHandler() {
        // Creates the handler lazily in case it was never set, keeping this executor as its owner.
        if (responseHandler == null) {
            responseHandler = new UploadResponseHandler(this);
        }
        return responseHandler;
    }

    private Queue<UploadRequest> mergeRequests(List<UploadDataRequestBean> uploadRequestBeanList) {
        // For each request bean, this builds a key from the statmain id plus "_" plus the last
        // snapshot's monitor time, places the bean into the single shared `SDKRequestBean`,
        // compresses it at once, and queues the bytes. The compression happens before the next
        // bean overwrites the shared field.
        if (uploadRequestBeanList != null && uploadRequestBeanList.size() > 0) {
            logger.debug("UploadExecutor mergeUploadRequestInfoQueue yes");

            // #创建流程控制的请求数据
            SDKRequestBean sdkReqBean = configExecutor.getRequestSender().buildRequest();
            // If the sender cannot build the flow-control request, nothing is merged and the
            // existing queue is returned as it is.
            if (sdkReqBean != null) {
                for (UploadDataRequestBean reqData : uploadRequestBeanList) {
                    String key = null;

                    // 获取请求的key
                    if (reqData != null) {
                        List<UploadDataBean> uploadDataList = reqData.mUploadDatas;
                        if (uploadDataList != null && uploadDataList.size() > 0) {
                            key = configExecutor.getConfigResult().getStatMainId() + "_"
                                    + uploadDataList.get(uploadDataList.size() - 1).mMonitorTime;
                        }
                    }

                    // Beans that are null or hold no snapshots get no key and are skipped.
                    if (key == null) continue;

                    // 设置请求数据进流程控制请求中
                    sdkReqBean.mUploadDataRequest = reqData;
                    // 获取流程控制请求数据的字节码
                    byte[] sdkReqBeanBytes = configExecutor.getRequestSender().compressRequest(sdkReqBean);
                    // Empty or null compressed output is only logged, and no request is queued for
                    // that bean.
                    if (sdkReqBeanBytes != null && sdkReqBeanBytes.length != 0) {
                        if (uploadKey == null) {
                            uploadKey = agent.getSettings().getAppKey() + "_" +
                                    agent.getStateMonitor().getWiseId();
                        }

                        UploadRequest uploadRequest = new UploadRequest(uploadKey, key, sdkReqBeanBytes);
                        // The new request's size is counted before eviction, so it counts toward
                        // the cap. For example, with a 100 KB cap, 95 KB queued and a new 12 KB
                        // request, the total of 107 exceeds 100, so the oldest request (say 20 KB)
                        // is evicted, leaving 87.
                        int bodyLength = sdkReqBeanBytes.length / 1024;
                        queuedSizeKb += bodyLength;
                        // 检查配置信息： UD请求缓存字节数 和 UD请求缓存数
                        while (((agent.getSettings().getMaxRequestCacheKb() < queuedSizeKb) && !uploadRequestQueue.isEmpty())
                                || uploadRequestQueue.size() >= 10) {
                            // Evicts from the head, oldest first, while over the KB cap and the
                            // queue is not empty, or while 10 or more requests are queued. The
                            // queue therefore holds at most 10 after the offer, and a single
                            // request larger than the cap empties the queue before it is added.
                            UploadRequest pollRequest = uploadRequestQueue.poll();
                            if (pollRequest != null) {
                                queuedSizeKb -= (pollRequest.getBodyLength() / 1024);
                                logger.debug("mergeUploadRequestInfoQueue remove uploadRequest");
                            }
                        }

                        // The request is added even when it alone exceeds the KB cap.
                        uploadRequestQueue.offer(uploadRequest);
                        logger.debug("mergeUploadRequestInfoQueue add uploadRequest, mUDReqQueue.size() = "
                                + uploadRequestQueue.size() + ", mUDReqQueueSize = " + queuedSizeKb + "KB");
                    } else
                        logger.debug("uploadExecute sdkReqBeanBytes is null");
                }
            }
        }

        return uploadRequestQueue;
    }

    private void fillStatmainAndTime(UploadDataBean tempUploadData) {
        // The statmain id is overwritten with the config's current value at send time.
        tempUploadData.mStatmainId = configExecutor.getConfigResult().getStatMainId();

        // 采集时间与配置返回时间位数不同时，加上配置返回的时间
        long myonitorTime = ConfigResponseHandler.getMonitorTime();
        // The offset is added only when the decimal digit counts differ. For example, a monitor
        // time of 5000 (4 digits) and a config time of 900000000 (9 digits) gives 900005000, and
        // the config time is recorded. Equal digit counts leave both fields untouched.
        if ((String.valueOf(tempUploadData.mMonitorTime).length()) == (String.valueOf(myonitorTime).length())) {
        } else {
            tempUploadData.mMonitorTime = tempUploadData.mMonitorTime + myonitorTime;
            tempUploadData.mConfigMonitorTime = myonitorTime;
        }
    }

    // 去掉页面开始时间之前的内存和CPU数据
    private static void trimMemoryInfo(InteractResultBean interactResultBean, long viewStartTimeUs) {
        // Keeps only samples starting at or after the view start. For example, samples at 100, 200
        // and 300 with a start of 150 keep 200 and 300. The list is replaced only when something
        // was dropped.
        if (interactResultBean != null && interactResultBean.mMemoryCpuInfo != null) {
            List<MemoryCpuInfoBean> newCpuList = new ArrayList<>();
            List<MemoryCpuInfoBean> cpuList = interactResultBean.mMemoryCpuInfo;
            for (MemoryCpuInfoBean info : cpuList) {
                if (info.mStartTimeUs >= viewStartTimeUs) {
                    newCpuList.add(info);
                }
            }
            if (newCpuList.size() < cpuList.size()) {
                interactResultBean.mMemoryCpuInfo = newCpuList;
            }
        }
    }

    private void filterMethodInfo(InteractResultBean interact, ActivityResultBean viewInfo) {
        // Method names are split on "/": the first part is the class and the last part the simple
        // name. A method is kept when it overlaps the page window and the activity name ends with
        // its class. It is clamped to the window, then kept only if its length is within the max
        // method duration.
        if (interact != null && viewInfo != null && interact.mMethodInfo != null) {
            List<MethodInfoBean> mMethodInfo = interact.mMethodInfo;

            List<MethodInfoBean> newMethodInfo = new ArrayList<>();
            long wStartTimeUs = viewInfo.mStartTimeUs;
            long wEndTimeUs = viewInfo.mEndTimeUs;
            String wActivityName = viewInfo.mActivityName;

            for (MethodInfoBean method : mMethodInfo) {
                String methodName = method.mName;
                if (methodName != null) {
                    String[] methodParts = methodName.split("/");
                    String simpleName = methodParts[methodParts.length - 1];
                    String className = methodParts[0];

                    // Overlap test: the method ends at or after the window start and starts at or
                    // before the window end. For a window of 1000–5000, a method spanning 800–3000
                    // becomes 1000–3000, and one spanning 4000–7000 becomes 4000–5000.
                    if (method.mEndTimeUs >= wStartTimeUs && method.mStartTimeUs <= wEndTimeUs &&
                            wActivityName.endsWith(className)) {
                        if (method.mStartTimeUs < wStartTimeUs) {
                            method.mStartTimeUs = wStartTimeUs;
                            if (method.mEndTimeUs > wEndTimeUs) {
                                method.mEndTimeUs = wEndTimeUs;
                            }
                        }

                        if (method.mEndTimeUs > wEndTimeUs) {
                            method.mEndTimeUs = wEndTimeUs;
                            if (method.mStartTimeUs < wStartTimeUs) {
                                method.mStartTimeUs = wStartTimeUs;
                            }
                        }
                        // The duration is measured after clamping, so a long method can pass once
                        // it is cut down to the window.
                        if (method.mEndTimeUs - method.mStartTimeUs <= TraceSettings.getMaxMethodDurationUs()) {
                            newMethodInfo.add(method);
                        }
                    } else if (lifecycleMethodNames.contains(simpleName)) {
                        // Lifecycle methods that do not match this window or class are kept for a
                        // later page, where `buildInteractResult` may adopt them by start time.
                        pendingMethodInfos.add(method);
                    }
                }
            }
            // Beans are changed in place through clamping, but the list itself is replaced only
            // when some methods were dropped.
            if (newMethodInfo.size() < mMethodInfo.size()) {
                interact.mMethodInfo = newMethodInfo;
            }
        }
    }

    private static long findMethodStart(InteractResultBean interact, String className, String stage) {
        // Returns the start of the first method, in list order, whose name starts with className +
        // "/" and contains the stage. Because this is a substring check, "/onCreate" also matches
        // an "onCreateView" entry if that comes first.
        for (MethodInfoBean info : interact.mMethodInfo) {
            String methodName = info.mName;
            if (methodName.contains(stage) &&
                    methodName.startsWith(className + "/")) {
                return info.mStartTimeUs;
            }
        }

        // 0 means not found, and callers treat a start of 0 the same way.
        return 0L;
    }

    public final void addUploadData(boolean isSend, boolean isExit) {
        try {
            // Builds a snapshot with current detail off and history on and queues it; any
            // exception is logged and nothing is queued.
            logger.debug("uploadExecuter addNewUploadData");
            UploadDataBean uploadDataBean = createUploadData(false, true);
            uploadDataQueue.add(uploadDataBean);
            logger.debug("uploadExecuter mUploadDatasQueue size = " + uploadDataQueue.size());
        } catch (Exception e) {
            logger.error("have set uploadDataBean != null, but still throw error!!!", e);
        }
    }

    public final void addCrashUploadData() {
        try {
            // `Throwable` is caught so that building crash data cannot raise another failure. A
            // null snapshot, which happens when there is no crash log, is not queued.
            logger.debug("uploadExecuter addCrashUploadData");
            UploadDataBean uploadDataBean = createCrashUploadData();
            if (uploadDataBean != null) {
                uploadDataQueue.add(uploadDataBean);
            }
        } catch (Throwable e) {
            logger.error("have set uploadDataBean != null, but still throw error!!!", e);
        }
    }

    private List<UploadDataBean> drainUploadQueue() {
        // 全部队列数据
        List<UploadDataBean> dataNeedToSendList = new ArrayList<UploadDataBean>();
        // Polls until empty under the queue lock. Snapshots offered after the drain finishes wait
        // for the next upload.
        synchronized (uploadDataQueue) {
            while (!uploadDataQueue.isEmpty()) {
                dataNeedToSendList.add(uploadDataQueue.poll());
            }
        }
        return dataNeedToSendList;
    }

    public final AgentContext getAgent() {
        return agent;
    }

    public final boolean isNetworkReady() {
        // Reports only the response handler's need-trace flag; actual connectivity is checked
        // separately in `sendRequests`.
        return responseHandler.isNeedTrace();
    }

    private synchronized UploadDataBean createUploadData(boolean isSend, boolean isExit) {
        // ***************************** 组装UploadData数据 *****************************
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.debug("****************************************************************************");
            logger.debug("************************** print UploadData infos **************************");
            logger.debug("****************************************************************************");
        }

        // Synchronized together with `createCrashUploadData`, so two snapshot builds on this
        // executor never read and clear the collectors at the same time.
        UploadDataBean uploadData = new UploadDataBean();

        try {
            // ****** 1.设置一些数据 ******
            // 获取流程控制-相关本地数据
            uploadData.mStatmainId = configExecutor.getConfigResult().getStatMainId();
            // Uptime since agent start, corrected when the elapsed monitor time is more than
            // 10,000 ms ahead. For example, 30,000 ms uptime and 50,000 elapsed gives a difference
            // of 20,000, so the value becomes 30,000 + 19,000 = 49,000. A difference of 8,000
            // leaves it at 30,000.
            long monitorTime = SystemClock.uptimeMillis() - agent.getSettings().getStartUptime();
            long confMonitorTime = AgentConfig.getElapsedMonitorTime() - monitorTime;
            if (confMonitorTime > 10 * 1000) {
                monitorTime += (confMonitorTime - 1000);
            }
            uploadData.mMonitorTime = monitorTime;

            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.debug("statmainid { " + uploadData.mStatmainId + " }");
                logger.debug("monitorTime { " + uploadData.mMonitorTime + " }");
            }

            // 从其它模块获取数据
            uploadData.mTrafficUsage = agent.getTrafficMonitor().getTrafficUsage(); // 设置流量使用大小
            uploadData.mCustomInfo = DeviceStateModule.getCustomInfo();
            uploadData.mDeviceStateInfo = agent.getStateMonitor().buildDeviceStateInfo(); // 设置设备状态信息
            uploadData.mNetStateInfo = agent.getStateMonitor().buildNetStateInfo(); // 设置网络信息

            // ****** 2.设置Session事件数据 ******
            uploadData.mSessionEvents = collectSessionEvents(isSend, isExit);
            // These buffers are cleared only after `collectSessionEvents` has read them, so
            // WebView errors, foreground stages and similar data are reported once and not lost.
            agent.getWebViewCollector().clearWebViewErrors();
            UserActionTracker.getInstance().clearForegroundStages();
            if (!AgentFlags.mediaDisabled) {
                agent.getLiveStreamCollector().clearLagTimes();
            }
            if (HybridBridge.isCollecting()) {
                HybridBridge.clear();
                HybridBridge.clear();
            }
            if (AgentFlags.errorQueueEnabled) {
                ErrorResultQueue.clear();
            }
            NetResultQueue.clear();
            // 第三方上报数据
            Map<String, String> thirdValueMap = agent.getSettings().getThirdInfoMap();
            if (thirdValueMap != null && thirdValueMap.size() > 0) {
                List<ThirdInfoBean> thirdInfoBeanList = new ArrayList<ThirdInfoBean>();
                for (Map.Entry<String, String> entry : thirdValueMap.entrySet()) {
                    String adslot = entry.getKey();
                    String adgroupId = entry.getValue();
                    if (StringUtils.isEmpty(adslot) || StringUtils.isEmpty(adgroupId)) {
                        continue;
                    }
                    List<ThirdContentBean> thirdContentList = new ArrayList<ThirdContentBean>();
                    ThirdContentBean thredContent = new ThirdContentBean();
                    thredContent.mNetStateInfo = null;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("adv", adgroupId);
                    thredContent.mBusniessContent = jsonObject.toString();
                    thirdContentList.add(thredContent);
                    ThirdInfoBean thirdInfo = new ThirdInfoBean();
                    thirdInfo.mCustomerUniqueFlag = adslot;
                    thirdInfo.mThirdContent = thirdContentList;
                    thirdInfoBeanList.add(thirdInfo);
                    uploadData.mThirdInfo = thirdInfoBeanList;
                    if (AgentConfig.getInstance().debugEnabled.get()) {
                        logger.debug(thirdInfoBeanList.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends assembly early, and the partly filled snapshot is still returned
            // and queued or sent.
            logger.error("UploadExecutor createUploadData exception:", e);
        }
        return uploadData;
    }

    private List<SessionEvent> collectSessionEvents(boolean isSend, boolean isExit) {
        // Events are gathered in a fixed order: network, h5, jserror, crash/anr, launch, interact
        // and lag, custom exceptions, live stream, video call, view, action, state change,
        // foreground stage. Most event times are wall-clock milliseconds times 1000.
        List<SessionEvent> sessionEvents = new CopyOnWriteArrayList<>();
        // 添加NET数据
        List<NetResultBean> netQueue = null;
        // When network collection is off, an empty list is used, so no network events are
        // produced.
        if (AgentConfig.getInstance().isNetEnabled()) {
            netQueue = agent.getNetCollector().getNetResults();
        } else {
            netQueue = new ArrayList<>();
        }
        if (netQueue != null && netQueue.size() > 0) {
            for (NetResultBean netResult : netQueue) {
                if (netResult == null) {
                    continue;
                }

                SessionEvent sessionEvent = new SessionEvent();
                sessionEvent.mEventTypeKey = "network";
                sessionEvent.mEventTime = System.currentTimeMillis() * 1000;
                sessionEvent.mStateIndex = getAppIdentity();
                // 上报200错误的超时时间最大值修改
                if (netResult.mErrorId == 200) {
                    // For results with error id 200, each timing is capped at 61,000,000. The
                    // request and download times are instead set to 61,000,000 plus 61,000,000 for
                    // each whole 1,048,576 bytes of request data.
                    if (netResult.mDnsTimeUs > 61000000) {
                        netResult.mDnsTimeUs = 61000000;
                    }
                    if (netResult.mConnectTimeUs > 61000000) {
                        netResult.mConnectTimeUs = 61000000;
                    }
                    if (netResult.mSslTimeUs > 61000000) {
                        netResult.mSslTimeUs = 61000000;
                    }
                    // Example: a request time of 90,000,000 with 3,000,000 bytes of data gives
                    // 3,000,000 / 1,048,576 = 2, so the value becomes 61,000,000 + 122,000,000 =
                    // 183,000,000. Data under one such unit adds nothing.
                    if (netResult.mRequestTimeUs > 61000000) {
                        netResult.mRequestTimeUs = 61000000
                                + (netResult.mRequestDataSize / (1024 * 1024) * 61000000);
                    }
                    if (netResult.mResponseTimeUs > 61000000) {
                        netResult.mResponseTimeUs = 61000000;
                    }
                    if (netResult.mDownloadTimeUs > 61000000) {
                        netResult.mDownloadTimeUs = 61000000
                                + (netResult.mRequestDataSize / (1024 * 1024) * 61000000);
                    }
                }
                // ipv6相关判定
                if(StringUtils.isEmpty(netResult.mTargetIp6)){
                    // An empty IPv6 target is replaced with a fixed placeholder, so the field is
                    // never sent empty.
                    netResult.mTargetIp6 = "255.255.255.255";
                }
                sessionEvent.mEventTypeValue = netResult;
                sessionEvents.add(sessionEvent);
            }
        }
        // 添加H5页面数据
        List<WebViewInfoBean> webviewQueue = agent.getWebViewCollector().getWebViewInfos();
        // WebView infos are cleared here only when some were read, whereas WebView errors below
        // are cleared by `createUploadData` afterwards.
        if (webviewQueue != null && webviewQueue.size() > 0) {
            for (WebViewInfoBean webviewResult : webviewQueue) {
                if (webviewResult == null) {
                    continue;
                }

                SessionEvent sessionEvent = new SessionEvent();
                sessionEvent.mEventTypeKey = "h5";
                sessionEvent.mEventTime = System.currentTimeMillis() * 1000;
                sessionEvent.mStateIndex = getAppIdentity();

                sessionEvent.mEventTypeValue = webviewResult;
                sessionEvents.add(sessionEvent);
            }
            agent.getWebViewCollector().clearWebViewInfos();
        }
        // 添加WebView错误数据
        List<WebViewErrorBean> webviewJSErrqueue = agent.getWebViewCollector().getWebViewErrors();
        // JS errors are read without clearing; `createUploadData` clears them after this method
        // returns.
        if (webviewJSErrqueue != null && webviewJSErrqueue.size() > 0) {
            for (WebViewErrorBean webviewJSErrResult : webviewJSErrqueue) {
                if (webviewJSErrResult == null) {
                    continue;
                }
                SessionEvent sessionEvent = newSessionEvent(webviewJSErrResult, "jserror");
                sessionEvents.add(sessionEvent);
            }
        }
        // crash信息
        CrashStore mCrashStore = agent.getCrashStore();
        // A pending crash log only triggers a refresh of the collector's state here. The crash
        // events themselves come from the stored crash logs read next.
        CrashLogBean crashLog = CrashCollector.getInstance().getCrashLog();
        if (crashLog != null) {
            mCrashStore.log.debug("CrashCollecter getCrashInfo has crash data");
            CrashCollector.getInstance().refreshCrashLog();
            if (AgentConfig.getInstance().debugEnabled.get()) {
                mCrashStore.log.debug(crashLog.toString());
            }
        } else {
            mCrashStore.log.debug("CrashCollecter getCrashInfo no crash data");
        }
        // Stored crash logs become "anr" events when they carry an ANR log and "crash" events
        // otherwise.
        List<CrashLogBean> crashQueue = CrashStore.getCrashLogs();
        if (crashQueue != null && crashQueue.size() > 0) {
            for (CrashLogBean crashInfo : crashQueue) {
                if (crashInfo == null) {
                    continue;
                }
                SessionEvent sessionEvent = new SessionEvent();
                if(crashInfo.mAnrLog != null){
                    sessionEvent.mEventTypeKey = "anr";
                } else {
                    sessionEvent.mEventTypeKey = "crash";
                }
                // 使用ANR/CRASH发生的时间
                sessionEvent.mEventTime = crashInfo.mCrashTime;
                // Crash events use the crash's own time and the state index from `StringUtils`
                // rather than the current device and network state ids.
                sessionEvent.mStateIndex = StringUtils.getStateIndex();

                // 跳过hashcode与已上报crash相同的信息
                if (crashInfo.toString().hashCode() != crashHash) {
                    // A crash whose `toString()` hash equals `crashHash` is skipped and produces
                    // no event.
                    sessionEvent.mEventTypeValue = crashInfo;
                    sessionEvents.add(sessionEvent);
                }
            }
        }

        // 添加启动数据
        long coldTime = AgentConfig.getInstance().getColdLaunchTime() * 1000;
        // Each launch time is multiplied by 1000 before it is compared with its threshold.
        long warmTime = AgentConfig.getInstance().getWarmLaunchTime() * 1000;
        long hotTime = AgentConfig.getInstance().getHotLaunchTime() * 1000;
        // Only one launch is reported, with priority cold (type 1), then warm (type 2), then hot
        // (type 3). It is slow when it reaches the matching threshold.
        if (coldTime > 0 || warmTime > 0 || hotTime > 0){
            SessionEvent sessionEvent = new SessionEvent();
            sessionEvent.mEventTypeKey = "launch";
            sessionEvent.mEventTime = System.currentTimeMillis() * 1000;
            sessionEvent.mStateIndex = getAppIdentity();
            LaunchBean lb = new LaunchBean();
            if (coldTime > 0){
                lb.mType = 1;
                lb.mLoadTime = coldTime;
                lb.mIsSlow = (coldTime >= AgentConfig.getInstance().getColdLaunchThreshold());
            } else if (warmTime > 0) {
                lb.mType = 2;
                lb.mLoadTime = warmTime;
                lb.mIsSlow = (warmTime >= AgentConfig.getInstance().getWarmLaunchThreshold());
            } else if (hotTime > 0) {
                lb.mType = 3;
                lb.mLoadTime = hotTime;
                lb.mIsSlow = (hotTime >= AgentConfig.getInstance().getHotLaunchThreshold());
            }
            sessionEvent.mEventTypeValue = lb;
            sessionEvents.add(sessionEvent);
            // All launch times and start markers are reset after reporting, so the same launch is
            // not reported again in the next snapshot.
            AgentConfig.getInstance().setColdLaunchTime(0);
            AgentConfig.getInstance().setWarmLaunchTime(0);
            AgentConfig.getInstance().setHotLaunchTime(0);
            AgentConfig.getInstance().setLaunchStartTime(0);
            AgentConfig.appStartTime = 0;
        }

        // The activity result is fetched once and used both for the interact trace and for the
        // fallback view event below.
        ActivityResultBean event = agent.getViewTracker().getActivityResult(isSend);
        // 添加Method、Thread、MemoryCpu数据
        if (agent.getSettings().isInteractEnabled()) {
            // The interact event is added only when `buildInteractResult` keeps a trace for the
            // page.
            InteractResultBean interact = buildInteractResult(agent.getInteractCollector().collect(event), event);
            if (interact != null) {
                SessionEvent interactSessionEvent = new SessionEvent();
                interactSessionEvent.mEventTypeKey = "interact";
                interactSessionEvent.mEventTime = System.currentTimeMillis() * 1000;
                interactSessionEvent.mStateIndex = getAppIdentity();
                interactSessionEvent.mEventTypeValue = interact;
                sessionEvents.add(interactSessionEvent);

                // 添加一个Lag事件
                List<LagResultBean> lagList = interact.mLagResult;
                // The lag event carries the same interact bean, timed at the first lag's start
                // time.
                if (lagList != null && lagList.size() > 0) {
                    SessionEvent lagSessionEvent = new SessionEvent();
                    lagSessionEvent.mEventTypeKey = "aLag";
                    lagSessionEvent.mEventTime = interact.mLagResult.get(0).mStartTime;
                    lagSessionEvent.mStateIndex = getAppIdentity();
                    lagSessionEvent.mEventTypeValue = interact;
                    sessionEvents.add(lagSessionEvent);
                }
            }
        }

        // Custom exceptions are not cleared here; `sendRequests` clears them after a response.
        // Until then they appear in every snapshot built.
        List<DefinedCrashLogBean> userExceptionQueue = agent.getCustomExceptionStore().getUserCrashLogs();
        if (userExceptionQueue.size() > 0) {
            for (DefinedCrashLogBean userExceptionInfo : userExceptionQueue) {
                if (userExceptionInfo == null) {
                    continue;
                }
                SessionEvent sessionEvent = newSessionEvent(userExceptionInfo, "customexception");
                sessionEvent.mEventTime = userExceptionInfo.mCrashTime;
                sessionEvents.add(sessionEvent);
            }
        }

        if (!AgentFlags.mediaDisabled) {
            // 添加视频流媒体数据
            List<LiveStreamBean> liveStreamBeanList = agent.getLiveStreamCollector().collectStreams();
            // Only streams with at least one data point are reported. The lag window starts at the
            // first point's timestamp and ends now.
            if (liveStreamBeanList != null && liveStreamBeanList.size() > 0) {
                for (LiveStreamBean result : liveStreamBeanList) {
                    if (result == null) {
                        continue;
                    }
                    // 去掉没有数据观测点的数据
                    List<LiveStreamRealTimeDataBean> streamDatas = result.mLiveStreamRealTimeDataArray;
                    if (streamDatas != null && streamDatas.size() > 0) {
                        // 加入阻塞之后的第一次观测
                        LiveStreamRealTimeDataBean first = streamDatas.get(0);
                        if (first != null) {
                            result.mLagBeginTime = first.mTimeStamp;
                            result.mLagEndTime = System.currentTimeMillis();
                            // If either end of the lag window is 0, the window becomes the last
                            // 30,000 before the current time.
                            if (result.mLagBeginTime == 0 || result.mLagEndTime == 0) {
                                result.mLagEndTime = System.currentTimeMillis();
                                result.mLagBeginTime = result.mLagEndTime - 3 * 10 * 1000;

                            }
                            SessionEvent sessionEvent = newSessionEvent(result, "livestream");
                            sessionEvent.mEventTime = first.mTimeStamp;
                            // A missing or non-positive first timestamp falls back to the current
                            // time times 1000.
                            if (sessionEvent.mEventTime <= 0) {
                                sessionEvent.mEventTime = System.currentTimeMillis() * 1000;
                            }
                            sessionEvents.add(sessionEvent);
                        }
                    }
                }
            }
            // 添加视频通话数据
            List<VideoCallBean> videoCallBeanList = agent.getVideoCallCollector().drainStats();
            // One "videocall" event is produced per drained stats bean, timed by the bean's own
            // timestamp.
            if (videoCallBeanList != null && videoCallBeanList.size() > 0) {
                for (VideoCallBean result : videoCallBeanList) {
                    if (result == null) {
                        continue;
                    }
                    SessionEvent sessionEvent = newSessionEvent(result, "videocall");
                    sessionEvent.mEventTime = result.mTimeStamp;
                    sessionEvents.add(sessionEvent);
                }
            }
        }
        // 添加View
        List<ActivityResultBean> activityViewRecodList = agent.getViewTracker().getActivityList();
        // One view event is built per tracked activity record, and the list is cleared afterwards.
        // When no records exist, a single fallback view may be built from the current activity
        // result instead.
        if (activityViewRecodList != null && activityViewRecodList.size() > 0) {
            for (ActivityResultBean viewResult : activityViewRecodList) {
                if (viewResult != null) {
                    SessionEvent sessionEvent = new SessionEvent();
                    sessionEvent.mEventTypeKey = "view";
                    sessionEvent.mEventTime = viewResult.mViewTimeUs;
                    sessionEvent.mStateIndex = getAppIdentity();

                    ViewBean js = new ViewBean();
                    // A page named exactly "Launcher" gets type 2; every other page gets type 3.
                    if (viewResult.mActivityName.equals("Launcher")) {
                        js.mType = 2;
                    } else {
                        js.mType = 3;
                    }
                    // An end time of 0 means the page is still open (model 1). Only closed pages
                    // (model 2) get a stay time.
                    if (viewResult.mEndTimeUs == 0) {
                        js.mModel = 1;
                    } else {
                        js.mModel = 2;
                    }
                    js.mLoadTime = viewResult.mLaunchTimeUs;
                    // Slow when the load time reaches the slow-view threshold.
                    js.mIsSlow = (js.mLoadTime >= AgentConfig.getInstance().getSlowViewThreshold());
                    if (js.mModel == 2) {
                        // Stay time is end minus start, cast to int and clamped at 0. For example,
                        // start 4000 and end 3500 gives 0.
                        js.mStayTime = (int) (viewResult.mEndTimeUs - viewResult.mStartTimeUs);
                        if (js.mStayTime < 0) {
                            js.mStayTime = 0;
                        }
                    }
                    js.mName = viewResult.mActivityName;
                    // #当前View上一个页面的名称
                    ActivityResultBean previousView = agent.getViewTracker().getLastResult();
                    // The referrer is read fresh for each record, so after the update below, the
                    // next record in the loop names this one as its referrer.
                    if (previousView != null) {
                        js.mReferName = previousView.mActivityName;
                    }

                    sessionEvent.mEventTypeValue = js;
                    sessionEvents.add(sessionEvent);
                    // Only closed pages that differ by name from the tracker's last result become
                    // the new last result, so the page currently recorded as last is not made its
                    // own referrer.
                    if (js.mModel == 2 && !isCurrentActivity(viewResult)) {
                        agent.getViewTracker().setLastResult(viewResult);
                    }
                }
            }
            // Clearing after emission means each activity record is reported once.
            agent.getViewTracker().clearActivities();
        } else if (event != null && !isCurrentActivity(event)) {
            SessionEvent sessionEvent = new SessionEvent();
            sessionEvent.mEventTypeKey = "view";
            sessionEvent.mEventTime = System.currentTimeMillis() * 1000;
            sessionEvent.mStateIndex = getAppIdentity();

            ViewBean js = new ViewBean();
            if (event.mActivityName.equals("Launcher")) {
                js.mType = 2;
            } else {
                js.mType = 3;
            }
            if (event.mEndTimeUs == 0) {
                js.mModel = 1;
            } else {
                js.mModel = 2;
            }
            js.mLoadTime = event.mLaunchTimeUs;
            js.mIsSlow = (js.mLoadTime >= AgentConfig.getInstance().getSlowViewThreshold());
            if (js.mModel == 2) {
                js.mStayTime = (int) (event.mEndTimeUs - event.mStartTimeUs);
                if (js.mStayTime < 0) {
                    js.mStayTime = 0;
                }
            }
            js.mName = event.mActivityName;
            // #当前View上一个页面的名称
            ActivityResultBean previousView = agent.getViewTracker().getLastResult();
            if (previousView != null) {
                js.mReferName = previousView.mActivityName;
            }

            sessionEvent.mEventTypeValue = js;
            sessionEvents.add(sessionEvent);
        }

        // 添加Action
        Queue<UserAction> userActionQueue = UserActionTracker.getInstance().getActions();
        // Actions with an empty name, or whose name contains the background-transition text, are
        // skipped. The action queue is cleared after the loop.
        if (userActionQueue != null && userActionQueue.size() > 0) {
            for (UserAction userActionInfo : userActionQueue) {
                if (userActionInfo == null) {
                    continue;
                }

                // 跳过没有操作名的数据
                if (StringUtils.isEmpty(userActionInfo.getName())) {
                    continue;
                }
                // 过滤应用切到后台时产生的操作
                if (userActionInfo.getName().contains("Application appears to have gone to the")) {
                    continue;
                }

                SessionEvent sessionEvent = new SessionEvent();
                sessionEvent.mEventTypeKey = "action";
                sessionEvent.mEventTime = userActionInfo.getTimestamp();
                sessionEvent.mStateIndex = getAppIdentity();

                ActionBean as = new ActionBean();
                as.mViewName = userActionInfo.getTarget();
                as.mActionName = userActionInfo.getName();
                as.mInfo = userActionInfo.toString();
                String actionName = userActionInfo.getName();
                int actionType;
                // Known callback names map to types 1–6.
                if (actionName.equals("onClicked")) {
                    actionType = 1;
                } else if (actionName.equals("onItemSelected")) {
                    actionType = 2;
                } else if (actionName.equals("onItemClicked")) {
                    actionType = 3;
                } else if (actionName.equals("onMenuItemClick")) {
                    actionType = 4;
                } else if (actionName.equals("onOptionsItemSelected")) {
                    actionType = 5;
                } else if (actionName.equals("onPageSelected")) {
                    actionType = 6;
                } else {
                    // Unknown names fall back to type 1, the same type as "onClicked".
                    actionType = 1;
                }
                as.mType = actionType;
                as.mLoadTime = userActionInfo.getDuration();
                as.mIsSlow = (as.mLoadTime >= AgentConfig.getInstance().getSlowActionThreshold());
                sessionEvent.mEventTypeValue = as;
                sessionEvents.add(sessionEvent);
            }
            // Clearing after reading means each action is reported in one snapshot only.
            UserActionTracker.getInstance().clearActions();
        }

        // A changed network state adds a single state change event of type 1.
        if (agent.getStateMonitor().getNetworkState().hasStateChanged()) {
            SessionEvent sessionEvent = new SessionEvent();
            sessionEvent.mEventTypeKey = "statechange";
            sessionEvent.mEventTime = System.currentTimeMillis() * 1000;
            sessionEvent.mStateIndex = getAppIdentity();

            StateChangeBean so = new StateChangeBean();
            so.mType = 1;

            sessionEvent.mEventTypeValue = so;
            sessionEvents.add(sessionEvent);
        }

        // 添加前后台切换数据
        Queue<ForegroundStageBean> queue = UserActionTracker.getInstance().getForegroundStages();
        // Foreground and background switches keep their own type and timestamp; `createUploadData`
        // clears the queue after this returns.
        if (queue != null && !queue.isEmpty()) {
            for (ForegroundStageBean info : queue) {
                if (info == null)
                    continue;

                SessionEvent sessionEvent = new SessionEvent();
                sessionEvent.mEventTypeKey = "statechange";
                sessionEvent.mEventTime = info.mTimestamp;
                sessionEvent.mStateIndex = getAppIdentity();

                StateChangeBean so = new StateChangeBean();
                so.mType = info.mType;
                sessionEvent.mEventTypeValue = so;
                sessionEvents.add(sessionEvent);
            }
        }

        return sessionEvents;
    }

    // 创建带业务数据的会话事件
    private SessionEvent newSessionEvent(Object value, String key) {
        // The current time times 1000 is a default; callers overwrite it whenever the payload
        // carries its own time.
        SessionEvent sessionEvent = new SessionEvent();
        sessionEvent.mEventTypeKey = key;
        sessionEvent.mEventTime = System.currentTimeMillis() * 1000;
        sessionEvent.mStateIndex = getAppIdentity();
        sessionEvent.mEventTypeValue = value;
        return sessionEvent;
    }

    // 应用Identity数据
    private static String[] getAppIdentity() {
        // Reads the current device and network state ids at call time, so each event records the
        // states in effect when it was built.
        String[] result = {DeviceState.stateId, NetworkState.stateId};
        return result;
    }

    // 判定是否是当前页面
    private boolean isCurrentActivity(ActivityResultBean viewResult) {
        // Returns false if either bean is null; otherwise it compares activity names only.
        ActivityResultBean curView = agent.getViewTracker().getLastResult();
        return !(viewResult == null || curView == null) &&
                viewResult.mActivityName.equals(curView.mActivityName);
    }

    // 按页面时间范围整理交互数据，没有有效数据时返回空
    private InteractResultBean buildInteractResult(InteractResultBean interact, ActivityResultBean event) {
        // Returns null, meaning no interact event, whenever a step leaves no usable trace.
        if (interact == null || event == null) return null;
        // All three lists must be non-empty before any window work begins.
        if ((interact.mThreadInfo == null || interact.mThreadInfo.size() == 0)
                || (interact.mMethodInfo == null || interact.mMethodInfo.size() == 0)
                || (interact.mMemoryCpuInfo == null || interact.mMemoryCpuInfo.size() == 0))
            return null;

        long wStartTimeUs = event.mStartTimeUs;
        long wEndTimeUs = event.mEndTimeUs;

        // Reduces a dotted name to its last part. For example, "app.ui.MainActivity" becomes
        // "MainActivity" for the "Class/method" prefix match.
        String className = event.mActivityName;
        if (className.contains(".")) {
            String[] classParts = className.split("\\.");
            if (classParts.length > 0) {
                className = classParts[classParts.length - 1];
            }
        }

        // These lifecycle start times, when found, can pull the page start earlier below.
        long onCreateStart = findMethodStart(interact, className, "/onCreate");
        long onStartStart = findMethodStart(interact, className, "/onStart");
        long onResumeStart = findMethodStart(interact, className, "/onResume");

        // With no lifecycle starts found, pending lifecycle methods of a matching class that start
        // within 200,000 of the page start are adopted. For example, a page start of 1,000,000 and
        // a method at 1,150,000 give an offset of 150,000, so it is adopted. If none are adopted,
        // there is no trace.
        if (onCreateStart == 0 && onStartStart == 0 && onResumeStart == 0 && event != null) {
            boolean methodsAdded = false;
            if (event.mActivityName != null) {
                List<MethodInfoBean> newMethodInfo = new ArrayList<>();
                MethodInfoBean info = null;

                // Iterating the synchronized list directly is not locked against concurrent adds
                // from `filterMethodInfo`.
                for (MethodInfoBean methodInfoBean : pendingMethodInfos) {
                    info = methodInfoBean;
                    String methodName = info.mName;
                    if (methodName.contains("/")) {
                        String alignClassName = methodName.split("/")[0];
                        long offset = info.mStartTimeUs - event.mStartTimeUs;
                        if (event.mActivityName.endsWith(alignClassName) &&
                                Math.abs(offset) < 200000L) {
                            newMethodInfo.add(info);
                        }
                    }
                }

                // Adopted methods are appended to the trace and removed from the pending list, so
                // no later page can claim them again.
                if (newMethodInfo.size() > 0) {
                    List<MethodInfoBean> mMethodInfo = interact.mMethodInfo;
                    mMethodInfo.addAll(newMethodInfo);
                    mMethodInfo.toArray(new MethodInfoBean[mMethodInfo.size()]);
                    pendingMethodInfos.removeAll(newMethodInfo);
                    methodsAdded = true;
                }
            }

            // Without adopted methods, the lookups would still find nothing, so the page is
            // dropped.
            if (!methodsAdded) return null;

            // The lookups are repeated because the adopted methods may now match.
            onCreateStart = findMethodStart(interact, className, "/onCreate");
            onStartStart = findMethodStart(interact, className, "/onStart");
            onResumeStart = findMethodStart(interact, className, "/onResume");
        }

        // viewData调整
        if (onStartStart > 0 && onStartStart < wStartTimeUs) {
            wStartTimeUs = onStartStart;
        }

        // The window start moves to the earliest lifecycle start found. For example, a start of
        // 5000 with onStart at 4000 and onCreate at 3000 ends up at 3000.
        if (onCreateStart > 0 && onCreateStart < wStartTimeUs) {
            wStartTimeUs = onCreateStart;
        }

        // The earlier start is written back to the event only if it stays before the end. The
        // window is then re-read from the event, so a rejected value is discarded.
        if (event != null) {
            if (wStartTimeUs < wEndTimeUs)
                event.mStartTimeUs = wStartTimeUs;

            wStartTimeUs = event.mStartTimeUs;
            wEndTimeUs = event.mEndTimeUs;
        }

        // 如果 (event.mEnd - event.mStart) 的值太短，则不需要上报trace数据
        long traceMinDurationUs = AgentConfig.getInstance().getTraceMinDuration();
        // Pages whose window is no longer than the trace minimum duration are not reported. For
        // example, a minimum of 500 drops a window of 1000–1500.
        if (wEndTimeUs - wStartTimeUs <= traceMinDurationUs)
            return null;

        // 删除前面无效CPU
        trimMemoryInfo(interact, wStartTimeUs);

        // 过滤出页面时间范围内的方法并纠正时间
        filterMethodInfo(interact, event);

        // Trimming used the extended start, and filtering may have emptied either list, so both
        // are checked again.
        if (interact.mMethodInfo == null || interact.mMethodInfo.size() == 0)
            return null;
        if (interact.mMemoryCpuInfo == null || interact.mMemoryCpuInfo.size() == 0)
            return null;
        // 内存与CPU做一个处理
        int mcInfoSize = interact.mMemoryCpuInfo.size(), methodSize = interact.mMethodInfo.size();
        // If the last memory sample starts before the last method ends, its start is moved to that
        // end. For example, 9000 becomes 9500 when the last method ends at 9500.
        long mcLastStartUs = interact.mMemoryCpuInfo.get(mcInfoSize - 1).mStartTimeUs;
        long mtLastEndUs = interact.mMethodInfo.get(methodSize - 1).mEndTimeUs;
        // 纠正
        if (mcLastStartUs < mtLastEndUs)
            interact.mMemoryCpuInfo.get(mcInfoSize - 1).mStartTimeUs = mtLastEndUs;

        // 取内存CPU数据的最大开始时间
        long timeLongBefore = interact.mMemoryCpuInfo.get(0).mStartTimeUs;
        for (MemoryCpuInfoBean memoryInfo : interact.mMemoryCpuInfo) {
            if (memoryInfo.mStartTimeUs > timeLongBefore) {
                timeLongBefore = memoryInfo.mStartTimeUs;
            }
        }

        // Only methods on threads present in the thread info list are kept below.
        List<Long> threadIdList = new ArrayList<Long>();
        for (ThreadInfoBean threadInfo : interact.mThreadInfo) {
            threadIdList.add(threadInfo.mId);
        }
        // Methods must be strictly longer than the trace minimum duration, whereas the page window
        // above was dropped at equal length.
        Map<Integer, MethodInfoBean> validMethodMap = new HashMap<Integer, MethodInfoBean>();
        for (int i = 0; i < methodSize; i++) {
            MethodInfoBean methodInfoBean = interact.mMethodInfo.get(i);
            if (methodInfoBean.mEndTimeUs - methodInfoBean.mStartTimeUs > AgentConfig.getInstance().getTraceMinDuration()) {
                validMethodMap.put(i, methodInfoBean);
            }
        }

        // Without any long enough method, there is no trace.
        if (validMethodMap.size() <= 0) return null;

        // 按线程过滤方法
        List<MethodInfoBean> filteredMethodArray = interact.mMethodInfo;
        // The filtered list keeps only valid methods whose thread id matches a listed thread.
        List<MethodInfoBean> dispatchFilteredMethodArray = new ArrayList<>();
        for (Integer index : validMethodMap.keySet()) {
            MethodInfoBean methodInfoBean = validMethodMap.get(index);
            if (threadIdList.contains(methodInfoBean.mThreadId)) {
                // 匹配的才加入
                dispatchFilteredMethodArray.add(methodInfoBean);
            }
        }

        // The filtered list replaces the original only when it is shorter. For example, 3 kept out
        // of 5 replaces the list, while all 5 kept leaves the original list in place.
        if (dispatchFilteredMethodArray.size() > 0) {
            if (dispatchFilteredMethodArray.size() < filteredMethodArray.size()) {
                interact.mMethodInfo = dispatchFilteredMethodArray;
            }
        } else {
            return null;
        }

        return interact;
    }

    private synchronized UploadDataBean createCrashUploadData() {
        // crash信息
        CrashLogBean crashLog = CrashCollector.getInstance().getCrashLog();
        // ***************************** 组装UploadData数据 *****************************
        UploadDataBean uploadData = new UploadDataBean();

        // Builds a crash snapshot holding only custom exceptions and network results. It returns
        // null when no crash log is pending, and unlike `createUploadData` it clears no
        // collectors.
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.debug("**************************          crash        ***************************");
            logger.debug("****************************************************************************");
            logger.debug("************************** print Crash UploadData infos **************************");
            logger.debug("****************************************************************************");
        }

        // ****** 1.设置基本数据 ******
        if (crashLog == null) {
            logger.warn("Crash builder null!");
            return null;
        }

        // Defaults to an empty statmain id when no config result exists, since a crash may come
        // before the config has loaded.
        uploadData.mStatmainId = "";
        ConfigResponseHandler cfgResponse = configExecutor.getConfigResult();
        if (cfgResponse != null) {
            uploadData.mStatmainId = cfgResponse.getStatMainId();
        }
        // Uses the agent's monitor time directly, without the uptime correction applied in
        // `createUploadData`.
        uploadData.mMonitorTime = AgentConfig.getMonitorTime();
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.debug("statmainid { " + uploadData.mStatmainId + " }");
            logger.debug("monitorTime { " + uploadData.mMonitorTime + " }");
        }

        // 设置流量使用大小
        uploadData.mTrafficUsage = agent.getTrafficMonitor().getTrafficUsage();
        uploadData.mCustomInfo = DeviceStateModule.getCustomInfo();
        // 设置设备状态信息
        uploadData.mDeviceStateInfo = agent.getStateMonitor().buildDeviceStateInfo();
        // 设置网络信息
        uploadData.mNetStateInfo = agent.getStateMonitor().buildNetStateInfo();

        // ****** 2.设置Session事件数据 ******
        List<SessionEvent> sessionEvents = new CopyOnWriteArrayList<>();

        // 添加自定义异常数据
        List<DefinedCrashLogBean> userExceptionQueue = agent.getCustomExceptionStore().getUserCrashLogs();
        // Custom exceptions keep their own crash time as the event time.
        if (userExceptionQueue.size() > 0) {
            for (DefinedCrashLogBean userExceptionInfo : userExceptionQueue) {
                if (userExceptionInfo == null) {
                    continue;
                }
                SessionEvent sessionEvent = newSessionEvent(userExceptionInfo, "customexception");
                sessionEvent.mEventTime = userExceptionInfo.mCrashTime;
                sessionEvents.add(sessionEvent);
            }
        }

        // Network results are added as they are, without the error id 200 timing caps or the IPv6
        // placeholder applied in `collectSessionEvents`.
        List<NetResultBean> netQueue = null;
        if (AgentConfig.getInstance().isNetEnabled()) {
            netQueue = agent.getNetCollector().getNetResults();
        } else {
            netQueue = new ArrayList<>();
        }
        // With network collection off, the empty list adds no events.
        if (netQueue.size() > 0) {
            for (NetResultBean netResult : netQueue) {
                if (netResult == null) {
                    continue;
                }

                SessionEvent sessionEvent = new SessionEvent();
                sessionEvent.mEventTypeKey = "network";
                sessionEvent.mEventTime = System.currentTimeMillis() * 1000;
                sessionEvent.mStateIndex = getAppIdentity();
                sessionEvent.mEventTypeValue = netResult;
                sessionEvents.add(sessionEvent);
            }
        }

        // The returned snapshot is queued by `addCrashUploadData` and sent by a later upload.
        uploadData.mSessionEvents = sessionEvents;

        return uploadData;
    }
}
