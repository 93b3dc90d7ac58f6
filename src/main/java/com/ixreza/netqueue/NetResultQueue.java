package com.ixreza.netqueue;

import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.util.AgentFlags;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.bridge.HybridBridge;
import com.ixreza.dispatch.NetDataHandler;
import com.ixreza.errqueue.ErrorResultQueue;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class NetResultQueue{
    private static Queue<NetResultBean> queue = new ConcurrentLinkedQueue<NetResultBean>();

    public static NetResultQueue getInstance() {
        return NetResultQueueHolder.INSTANCE;
    }

    public static void enqueue(NetResultBean data) {
        // Adds and clears lock the queue, like takeAll, so a copy never interleaves with other
        // locked updates.
        synchronized (queue) {
            queue.add(data);
        }
    }

    public static List<NetResultBean> takeAll() {
        List<NetResultBean> elements;

        synchronized (queue) {
            elements = StringUtils.toList(queue, true);
        }

        return elements;
    }

    public static void clear() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Microseconds since the handler's start: 1,500 ms now and a 1,000,000 us start give 500,000
     * us. A negative result clamps to 0.
     */
    public static long getElapsedUs() {
        long taskStartUs = NetDataHandler.getInstance().getStartTimeUs();
        long elpased = System.currentTimeMillis() * 1000L - taskStartUs;
        return elpased >= 0 ? elpased : 0L;
    }

    /**
     * The network collector's results for an upload: the queued request results, the finished
     * socket sessions of the network monitor, then the socket error results when the error queue
     * is on and the Flutter requests while the bridge collects. The caller clears the queues after
     * the upload is built.
     */
    public final List<NetResultBean> getNetResults() {
        List<NetResultBean> results;
        synchronized (queue) {
            results = StringUtils.toList(queue, false);
        }
        results.addAll(NetDataHandler.getInstance().takeResults());
        if (AgentFlags.errorQueueEnabled) {
            results.addAll(ErrorResultQueue.takeAll());
        }
        if (HybridBridge.isCollecting()) {
            results.addAll(HybridBridge.getNetResults());
        }
        return results;
    }
}
