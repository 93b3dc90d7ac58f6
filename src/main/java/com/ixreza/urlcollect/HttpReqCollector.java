/*
 * Remembers outgoing HTTP requests so that later DNS and connect results can be traced back to the
 * URL behind them. collectHttpReqInfo normalizes a URL and hands it to collectUriInfo. That method
 * resolves the host, adds the URL to a de-duplicated list and queues a pending HttpReqInfo.
 * matchReqUrl matches by host name and matchTarget by IP and port, and each consumes the first
 * pending entry that fits. removeExpired drops entries older than 120 seconds. Pending entries are
 * guarded by the instance lock and the URL list by its own lock.
 */
package com.ixreza.urlcollect;

import android.os.Looper;
import android.os.SystemClock;

import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.util.LatchedTaskThread;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HttpReqCollector {

    /**
     * Package-visible so HostLookupTask can log lookup failures through it.
     */
    Logger logger = null;

    /**
     * pendingReqs is a synchronized list, and every method that uses it is also synchronized.
     * reqUrls is a plain list guarded by synchronizing on itself.
     */
    private List<HttpReqInfo> pendingReqs = null;
    private List<String> reqUrls = null;

    /**
     * The byte argument is not read; this constructor just runs the private one.
     */
    HttpReqCollector(byte unused) {
        this();
    }

    private HttpReqCollector() {
        logger = LogManager.getLogger();
        pendingReqs = Collections.synchronizedList(new ArrayList<HttpReqInfo>());
        reqUrls = new ArrayList<>();
    }

    public static HttpReqCollector getInstance() {
        return HttpReqCollectorHolder.INSTANCE;
    }

    /**
     * The contains check makes a repeated URL a no-op. That check costs time linear in the list
     * size.
     */
    private void addUrl(String url) {
        synchronized (reqUrls) {
            if (!reqUrls.contains(url)) {
                reqUrls.add(url);
                if (AgentConfig.getInstance().logEnabled.get())
                    logger.debug("add url: " + url);
            }
        }
    }

    /**
     * Returns the live list itself, not a copy; the other URL methods lock on this same object.
     */
    public final List<String> getUrls() {
        return reqUrls;
    }

    /**
     * A null or empty argument, or an empty list, leaves the list as it is. Otherwise removeAll
     * drops every occurrence of each given URL.
     */
    public final void removeUrls(List<String> urls) {
        synchronized (reqUrls) {
            if (reqUrls.size() > 0 && urls != null && !urls.isEmpty())
                reqUrls.removeAll(urls);
        }
    }

    public final void clearUrls() {
        synchronized (reqUrls) {
            if (!reqUrls.isEmpty())
                reqUrls.clear();
        }
    }

    private synchronized void addPending(HttpReqInfo req) {
        if (AgentConfig.getInstance().logEnabled.get())
            logger.debug("add NetUrl:" + req);

        pendingReqs.add(req);
    }

    public final synchronized void clearPending() {
        pendingReqs.clear();
    }

    /**
     * Converts the uptime since the agent's base into microseconds and drops each entry that
     * started more than 120 s earlier. For example, an entry that started at 10 s is dropped at
     * 140 s. Expired entries are collected first so the list is not changed while it is iterated.
     * Any exception is printed, not thrown.
     */
    public final synchronized void removeExpired() {
        try {
            // 获取当前的uptime
            long curUptimeUs = (SystemClock.uptimeMillis() - AgentConfig.getInstance().getBaseUptimeMs())
                    * 1000;

            List<HttpReqInfo> expired = new ArrayList<>();
            for (HttpReqInfo req : pendingReqs) {
                // 超过120s则表示超时,移除该元素
                if (curUptimeUs - req.getStartTimeUs() > 120000000L)
                    expired.add(req);
            }

            pendingReqs.removeAll(expired);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 匹配返回结果中的域名,来获取请求包中的url
    public final synchronized String matchReqUrl(String dnsName, long startTimeUs) {

        // Returns dnsName when nothing matches. Otherwise it marks, removes and returns the URL of
        // the first unmatched entry, in insertion order, that has the same host and started before
        // startTimeUs. For example, an a.com entry started at 5000 µs matches a result at 6000 µs
        // but not one at 4000 µs.
        String url = dnsName;

        for (HttpReqInfo req : pendingReqs) {
            if (req.isMatched())
                continue;

            // 找到返回结果之前最近的一次dns请求
            if (startTimeUs > req.getStartTimeUs()
                    && dnsName.equals(req.getHost())) {
                req.markMatched(true);

                // 获取请求包中的url
                url = req.getReqUrl();

                // The break right after remove keeps the for-each from advancing over the changed
                // list.
                pendingReqs.remove(req);

                break;
            }
        }

        return url;
    }

    // 匹配网络连接结果中的IP以及端口,来获取请求包中的url
    public final synchronized String matchTarget(String host, String ip, int port, long connectTimeUs) {
        // Takes the first unmatched entry with the same IP and port that started between 0 and 30
        // s before connectTimeUs. For example, a start at 1,000,000 µs and a connect at 1,500,000
        // µs give an interval of 500,000 µs and match.
        String target = host;

        for (HttpReqInfo req : pendingReqs) {
            if (req.isMatched())
                continue;

            // 找到最近一次dns请求
            long connectInterval = (connectTimeUs - req.getStartTimeUs());
            if (connectInterval > 0 && connectInterval < 30000000L
                    && ip.equals(req.getTargetIp()) && port == req.getTargetPort()) {
                req.markMatched(true);

                // 获取请求包中的url
                target = req.getReqUrl();
                // Returning right after remove keeps the for-each from continuing over the
                // modified list.
                pendingReqs.remove(req);

                return target;
            }
        }

        if (target == null || target.trim().length() == 0)
            target = ip;
        return target.contains(":") ? target : target + ":" + port;
    }

    /**
     * Decodes the URL, removes all whitespace and re-escapes braces. It then rebuilds the URI
     * through the multi-argument URI constructor, which quotes illegal characters. Any failure is
     * logged and returns an empty string instead of the request URL.
     */
    public final String collectHttpReqInfo(URL originalUrl, long startTimeUs) {
        try {

            String escaped = URLDecoder.decode(originalUrl.toString())
                    .replaceAll("\\s*", "").replaceAll("\\{", "%7B")
                    .replaceAll("\\}", "%7D");

            URL parsedUrl = new URL(escaped);

            return collectUriInfo(new URI(parsedUrl.getProtocol(),
                    parsedUrl.getAuthority(), parsedUrl.getPath(), parsedUrl.getQuery(),
                    parsedUrl.getRef()), startTimeUs);
        } catch (Exception e) {
            logger.error("Exception collectHttpReqInfo", e);

            return "";
        }
    }

    /**
     * When the agent is disabled, it clears the pending entries and the recorded URLs and returns
     * an empty string. When collection is off, it returns an empty string without recording
     * anything. Otherwise it resolves the host, records the URL and a pending entry, and returns
     * that entry's URL.
     */
    public final String collectUriInfo(URI uri, long startTimeUs) {
        // 产品处于不可用状态时
        if (!Agent.isNullAgentImpl() && ((AgentContext) Agent.getImpl()).isDisabled()) {
            clearPending();
            removeUrls(reqUrls);
            return "";
        }
        if (!AgentConfig.getInstance().isCollectEnabled())
            return "";
        long fixStartMs;
        // A start of 0 is replaced by the current uptime since the agent's base, in milliseconds.
        // fixStartMs only feeds the result when startTimeUs is 0.
        if (startTimeUs == 0) {
            // 用于兼容http的开始/结束时间为0或者无效数据的情况
            fixStartMs = SystemClock.uptimeMillis()
                    - AgentConfig.getInstance().getBaseUptimeMs();
        } else {
            fixStartMs = startTimeUs;
        }

        String addUrl = "";
        String ipAddressStr = "";
        String host = "";
        int port = -1;
        try {
            // 解析请求地址
            addUrl = uri.toString();
            host = uri.getHost();

            // 解析目地端口
            port = uri.getPort();
            // URI reports -1 when no port is written; https then defaults to 443 and any other
            // scheme to 80.
            if (port == -1) {
                port = "https".equals(uri.getScheme()) ? 443 : 80;
            }
            // 对于运行在主线程执行DNS解析的问题,弄个异步的task去解
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // The task is created with a limit of 4000, and a null result leaves ipAddressStr
                // null.
                LatchedTaskThread asyncTask = new LatchedTaskThread(4000,
                        new HostLookupTask(this, host));

                asyncTask.startAndWait();
                Object asyncResult = asyncTask.getResult();
                ipAddressStr = null == asyncResult ? null : (String) asyncResult;
            } else {
                ipAddressStr = InetAddress.getByName(host).getHostAddress();
            }

        } catch (Exception e) {
            // A parse or lookup failure is only logged. The request is still recorded with
            // whatever host, port and IP were set before the failure, with defaults of "", -1 and
            // "".
            logger.error("Exception collectHttpReqInfo", e);
        }

        // For example, startTimeUs 0 at 5,250 ms past the base gives 5,250,000 µs, and a nonzero
        // start is kept unchanged.
        long fixStartUs = startTimeUs == 0 ? fixStartMs * 1000 : startTimeUs;
        addUrl(addUrl);
        HttpReqInfo req = new HttpReqInfo(host, ipAddressStr, port, addUrl,
                fixStartUs);
        addPending(req);

        return req.getReqUrl();
    }
}
