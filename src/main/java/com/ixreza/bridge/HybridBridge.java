/*
 * Collects network events and exceptions that a Flutter layer sends as named JSON messages, and
 * turns them into network results for upload. handleMessage parses each message. Request starts
 * wait in a URL-keyed map until their end arrives; finished requests go to one queue and failed
 * ones to another, and exceptions pass straight to Statistics. getNetResults reads both queues
 * into NetResultBean objects and clear empties them, so a reader calls getNetResults before clear.
 * Nothing is collected while Flutter support is off in AgentConfig.
 */
package com.ixreza.bridge;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.json.JSONException;
import com.ixreza.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class HybridBridge {
    /**
     * Finished requests, from NetEnd and from NetTotal with errCode -11111.
     */
    private static Queue<NetRecord> netRecords;
    /**
     * Failed requests, from NetErr and from NetTotal with any other errCode.
     */
    private static Queue<NetRecord> errorRecords;
    /**
     * Open NetStart records keyed by URL, so two requests to one URL in flight at once share one
     * entry.
     */
    private static Map<String, NetRecord> pendingRequests;
    /**
     * Set true at class load and on every handleMessage and queryFlutterActive call; isCollecting
     * reads it.
     */
    private static boolean active;

    static {
        netRecords = new ConcurrentLinkedQueue<NetRecord>();
        errorRecords = new ConcurrentLinkedQueue<NetRecord>();
        pendingRequests = new ConcurrentHashMap<String, NetRecord>();
        active = true;
    }

    /**
     * method names the message and paramsJson carries its fields; an empty method or payload does
     * nothing.
     */
    public static void handleMessage(String method, String paramsJson) {
        if (!AgentConfig.getInstance().isFlutterEnabled()) {
            return;
        }
        active = true;
        if (!StringUtils.isEmpty(method) && !StringUtils.isEmpty(paramsJson)) {
            // The labeled block lets a JSON error in the exception branch leave with break while
            // other exceptions return; both end the call, since nothing follows the block.
            dispatch: {
                if (method.equals("ixrezaSetExceptionData")) {
                    try {
                        JSONObject jsonObject = new JSONObject(paramsJson);
                        String name = jsonObject.getString("name");
                        String cause = jsonObject.getString("cause");
                        String errordump = jsonObject.getString("errordump");
                        // The error dump arrives with '#' in place of line breaks, so "a#b"
                        // becomes two lines; an empty dump is passed on as null.
                        Statistics.setUserException(name, cause, StringUtils.isEmpty(errordump) ? null : errordump.replaceAll("#", "\n"));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        break dispatch;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // Every other name ends here, including ixrezaSetExceptionData after it succeeds.
                if (!method.equals("ixrezaSetNetData")) {
                    return;
                }
                try {
                    final JSONObject jsonobject = new JSONObject(paramsJson);
                    final String type = jsonobject.getString("type");
                    final String url = jsonobject.getString("url");
                    // A missing type or url drops the message; an absent JSON key throws instead
                    // and lands in the catch below.
                    if (StringUtils.isEmpty(type) || StringUtils.isEmpty(url)) {
                        return;
                    }
                    final NetRecord record = new NetRecord();
                    record.type = type;
                    record.url = url;
                    if (netRecords == null) {
                        netRecords = new ConcurrentLinkedQueue<NetRecord>();
                    }
                    if (pendingRequests == null) {
                        pendingRequests = new ConcurrentHashMap<String, NetRecord>();
                    }
                    if (type.equals("NetStart")) {
                        record.requestStartTime = StringUtils.currentTime();
                        // A second NetStart for a URL that is still pending is dropped, so the
                        // earliest start time wins.
                        if (pendingRequests.containsKey(url)) {
                            return;
                        }
                        pendingRequests.put(url, record);
                        return;
                    }
                    else if (type.equals("NetEnd")) {
                        final int code = jsonobject.getInt("code");
                        final String contentLength = jsonobject.getString("contentLength");
                        record.code = code;
                        record.contentLength = contentLength;
                        record.responseEndTime = StringUtils.currentTime();
                        // A matched end takes the pending start time and closes the entry; for
                        // example, a start at 1000 ms and an end at 1250 ms give a 250 ms request.
                        if (pendingRequests.containsKey(url)) {
                            final NetRecord netRecord = pendingRequests.get(url);
                            if (netRecord != null) {
                                record.requestStartTime = netRecord.requestStartTime;
                                netRecords.add(record);
                            }
                            pendingRequests.remove(url);
                        }
                        else {
                            // An end with no start is still kept, but with both times zeroed so no
                            // duration is derived from it.
                            record.requestStartTime = 0L;
                            record.responseEndTime = 0L;
                            netRecords.add(record);
                        }
                        // Starts that never get an end would pile up, so at 100 open entries the
                        // whole map is dropped, including requests still in flight, whose later
                        // ends then take the zero-time path above.
                        if (pendingRequests.size() >= 100) {
                            pendingRequests.clear();
                        }
                    }
                    else {
                        if (type.equals("NetErr")) {
                            // An error closes any pending start for its URL but keeps no times.
                            record.errorCode = jsonobject.getInt("errCode");
                            if (errorRecords == null) {
                                errorRecords = new ConcurrentLinkedQueue<NetRecord>();
                            }
                            errorRecords.add(record);
                            if (pendingRequests.containsKey(url)) {
                                pendingRequests.remove(url);
                            }
                            return;
                        }
                        // Types other than NetStart, NetEnd, NetErr and NetTotal are ignored.
                        if (type.equals("NetTotal")) {
                            final int errCode = jsonobject.getInt("errCode");
                            // Only errCode -11111 marks a complete request; the sender supplies
                            // all four phase timestamps, which getNetResults treats as
                            // milliseconds.
                            if (errCode == -11111) {
                                record.code = jsonobject.getInt("code");
                                record.contentLength = String.valueOf(jsonobject.getInt("contentLength"));
                                record.requestStartTime = jsonobject.getLong("requestStartTime");
                                record.requestEndTime = jsonobject.getLong("requestEndTime");
                                record.responseStartTime = jsonobject.getLong("responseStartTime");
                                record.responseEndTime = jsonobject.getLong("responseEndTime");
                                netRecords.add(record);
                                return;
                            }
                            // Any other errCode makes the message a failure, kept without code,
                            // size or times.
                            record.errorCode = errCode;
                            if (errorRecords == null) {
                                errorRecords = new ConcurrentLinkedQueue<NetRecord>();
                            }
                            errorRecords.add(record);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Answers the liveness query with 1 only for the name ixrezaFlutterIsActive while Flutter
     * support is enabled, else 0; any call marks the bridge active.
     */
    public static int queryFlutterActive(final String s) {
        active = true;
        return (s.equals("ixrezaFlutterIsActive") && AgentConfig.getInstance().isFlutterEnabled()) ? 1 : 0;
    }
    
    public static List<NetRecord> getNetRecords() {
        synchronized (HybridBridge.netRecords) {
            HybridBridge.netRecords.isEmpty();
            return StringUtils.toList(HybridBridge.netRecords, false);
        }
    }

    public static List<NetRecord> getErrorRecords() {
        synchronized (HybridBridge.errorRecords) {
            return StringUtils.toList(HybridBridge.errorRecords, false);
        }
    }

    public static void clearErrorRecords() {
        // Locks the error queue as getErrorRecords does, so a read and a clear do not interleave.
        synchronized (HybridBridge.errorRecords) {
            HybridBridge.errorRecords.clear();
        }
    }

    public static boolean isCollecting() {
        // True only when Flutter support is enabled and the bridge has been marked active.
        return AgentConfig.getInstance().isFlutterEnabled() && HybridBridge.active;
    }

    /**
     * The collected Flutter requests and errors as network results (times µs), read for the
     * upload's network events before clear() drops them. An error keeps its code as the sub-error.
     */
    public static List<NetResultBean> getNetResults() {
        List<NetRecord> records = getNetRecords();
        records.addAll(getErrorRecords());
        List<NetResultBean> results = new ArrayList<NetResultBean>();
        for (NetRecord record : records) {
            NetResultBean result = new NetResultBean();
            result.mRequestUrl = record.url;
            // For an error, the id is the network error mapped by ActivityTracker and the raw code
            // moves to mSubErrorId; otherwise the id is the HTTP status and the sub-error is the
            // zero errorCode.
            result.mErrorId = record.errorCode != 0 ? ActivityTracker.mapNetworkError(record.errorCode) : record.code;
            result.mSubErrorId = record.errorCode;
            result.mResponseDataSize = StringUtils.toInt(record.contentLength);
            // Times arrive in milliseconds and are scaled to microseconds, so 1000 ms becomes
            // 1000000 µs.
            result.mStartTimeUs = record.requestStartTime * 1000L;
            result.mEndTimeUs = record.responseEndTime * 1000L;
            // Only NetTotal sets requestEndTime, so only complete records get the phase split; for
            // example, start 1000, request end 1040, response start 1100 and response end 1300
            // give 40000, 60000 and 200000 µs.
            if (record.requestEndTime > 0) {
                result.mRequestTimeUs = (int) (record.requestEndTime - record.requestStartTime) * 1000;
                result.mResponseTimeUs = (int) (record.responseStartTime - record.requestEndTime) * 1000;
                result.mDownloadTimeUs = (int) (record.responseEndTime - record.responseStartTime) * 1000;
            }
            result.mProtocolType = ActivityTracker.getHttpProtocolCode(record.url);
            results.add(result);
        }
        return results;
    }

    /** Drops the collected Flutter requests and errors. */
    public static void clear() {
        HybridBridge.netRecords.clear();
        HybridBridge.errorRecords.clear();
    }
}
