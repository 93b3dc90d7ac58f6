/*
 * Records connection and response failures as NetResultBean entries in one static concurrent queue
 * that every instance shares. addConnectError and addResponseError both follow the same steps.
 * Each rejects a missing host or port, clamps negative millisecond timings to 0 and scales them to
 * microseconds. Each then maps a caller code to a result error id, fills the unused fields with
 * placeholders and appends the record. takeAll and clear lock on the queue object, so they never
 * overlap each other. The shared instance comes from ErrorResultQueueHolder.
 */
package com.ixreza.errqueue;

import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ErrorResultQueue {
    /**
     * This field is static, so the holder's singleton and any other instance append to and read
     * from the same queue.
     */
    private static Queue<NetResultBean> results = new ConcurrentLinkedQueue<NetResultBean>();

    public static ErrorResultQueue getInstance() {
        return ErrorResultQueueHolder.INSTANCE;
    }

    /**
     * Builds the list from the queue while holding the queue's lock, so clear cannot run partway
     * through the copy.
     */
    public static List<NetResultBean> takeAll() {
        List<NetResultBean> elements;

        synchronized (results) {
            elements = StringUtils.toList(results, false);
        }

        return elements;
    }

    public static void clear() {
        synchronized (results) {
            results.clear();
        }
    }

    /**
     * Joins three parts with '^': the first 24 characters of StringUtils.md5(url), the agent id,
     * and the number StringUtils.toUniqueId derives from that prefix. The result is prefixed with
     * "detector_txd: ". An empty URL gives an empty string.
     */
    private String buildTxdHeader(String url) {
        if (StringUtils.isEmpty(url))
            return "";

        String md5Url = StringUtils.md5(url).substring(0, 24);
        long uniqueID = StringUtils.toUniqueId(md5Url);
        String txdHeader = md5Url + "^" + AgentConfig.agentId + "^" + uniqueID;
        return "detector_txd: " + txdHeader;
    }

    /**
     * Records a failed connect and drops the call when host or port is empty. A negative time
     * becomes 0 before the ms-to-µs scaling, so connectTimeMs 35 is stored as 35000 and -5 is
     * stored as 0.
     */
    public final void addConnectError(String host, String port, int connectTimeMs, int useSslTimeMs,
            int sslErrorCode, int errorId) {
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(port))
            return;

        int fixConnectTimeUs = connectTimeMs < 0 ? 0 : connectTimeMs;
        int fixUseSslTimeUs = useSslTimeMs < 0 ? 0 : useSslTimeMs;
        NetResultBean result = new NetResultBean();
        result.mRequestUrl = host + ":" + port;
        result.mConnectTimeUs = fixConnectTimeUs * 1000;
        result.mSslTimeUs = fixUseSslTimeUs * 1000;
        // 错误码
        switch (errorId) {
            case 0:
                errorId = 200;
                break;
            case 1:
                errorId = 83001;
                break;
            default:
                errorId = 83999;
                break;
        }
        // At this point errorId holds the mapped code: input 0 gives 200, 1 gives 83001 and any
        // other value gives 83999. The SSL code is kept separately as the sub error id.
        result.mErrorId = errorId;
        result.mSubErrorId = sslErrorCode;

        // 其他字段以无效值填充
        result.mSocketId = 0;
        result.mTargetIp6 = host;
        // Integer.valueOf throws NumberFormatException for a port that is not numeric, even after
        // the empty check passed, and the record is then never added.
        result.mTargetPort = Integer.valueOf(port);
        result.mCNameArray = null;
        result.mStartTimeUs = 999;
        result.mEndTimeUs = 999;
        result.mDnsTimeUs = 999;
        result.mResponseTimeUs = 999;
        result.mDownloadTimeUs = 999;
        result.mRequestHeader = "";
        result.mRequestDataSize = 0;
        result.mResponseHeader = "";
        result.mProtocolType = 7;
        result.mMimeType = "";
        result.mIsWebview = false;

        // The append is not inside the lock that takeAll and clear use. It relies on
        // ConcurrentLinkedQueue being thread-safe.
        results.add(result);
    }

    /**
     * Records a response failure. Like addConnectError, it drops calls without a host or port and
     * turns a negative time into 0 before scaling to microseconds. subErrorId selects the error id
     * and is also stored unchanged.
     */
    public final void addResponseError(String host, String port, String url, int responseTimeMs, int reqSize,
            int respSize, int subErrorId) {
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(port))
            return;

        int fixResponseTimeUs = responseTimeMs < 0 ? 0 : responseTimeMs;
        NetResultBean result = new NetResultBean();
        result.mRequestUrl = host + ":" + port;
        result.mResponseTimeUs = fixResponseTimeUs * 1000;
        result.mRequestDataSize = reqSize;
        result.mResponseDataSize = respSize;

        // 错误码
        int errorId;
        // Each listed sub code maps to its own id, 0 maps to 200 and any unlisted value maps to
        // 84999. For example, 1001 gives 84004 and 5 gives 84999.
        switch (subErrorId) {
            case 0:
                errorId = 200;
                break;
            case -20121012:
                errorId = 84003;
                break;
            case 1002:
                errorId = 84005;
                break;
            case 1001:
                errorId = 84004;
                break;
            case 4001:
                errorId = 84009;
                break;
            case 3001:
                errorId = 84006;
                break;
            case 4002:
                errorId = 84010;
                break;
            case 3002:
                errorId = 84007;
                break;
            case 4003:
                errorId = 84011;
                break;
            case 3003:
                errorId = 84008;
                break;
            case 998:
                errorId = 84002;
                break;
            case 997:
                errorId = 84001;
                break;
            case 9001:
                errorId = 84012;
                break;
            case 9002:
                errorId = 84013;
                break;
            case 9999:
                errorId = 84014;
                break;
            default:
                errorId = 84999;
        }

        result.mErrorId = errorId;
        result.mSubErrorId = subErrorId;

        // 其他字段以无效值填充
        result.mConnectTimeUs = 999;
        result.mSslTimeUs = 999;
        result.mSocketId = 0;
        result.mTargetIp6 = host;
        result.mTargetPort = Integer.valueOf(port);
        result.mCNameArray = null;
        result.mStartTimeUs = 999;
        result.mEndTimeUs = 999;
        result.mDnsTimeUs = 999;
        result.mDownloadTimeUs = 999;
        // Request and response headers get the same string built from url, and both are empty when
        // url is empty.
        result.mRequestHeader = buildTxdHeader(url);
        result.mResponseHeader = buildTxdHeader(url);
        result.mProtocolType = 7;
        result.mMimeType = "";
        result.mIsWebview = false;

        results.add(result);
    }
}
