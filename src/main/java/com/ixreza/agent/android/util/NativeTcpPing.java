/*
 * Measures latency by timing TCP connects and keeps the recent times in a sliding window.
 * getInstance builds a single shared instance, optionally taking its default target from a
 * "host:port" setting. startPing parses "host:port" strings, stores the settings, starts a looper
 * thread with a handler and posts a delayed message of kind 1. realTimeNetworkQuality posts
 * immediate messages of kind 2. performTcpPing takes a bundle of the shape these messages carry,
 * connects to each host and updates pingResults. getPingAverage and getLatestPing read that list
 * under its lock.
 */
package com.ixreza.agent.android.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.core.AgentConfig;
import com.ixreza.logging.Logger;
import com.ixreza.logging.LogManager;

import java.lang.ref.SoftReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Measures network latency by timing TCP connects.
 */
public class NativeTcpPing {
    private static NativeTcpPing instance;

    private LooperThread handlerThread = null;
    private Handler handler;

    private Logger logger = null;

    /**
     * Parallel arrays: hosts[i] is paired with ports[i]; both stay null until startPing runs or
     * performTcpPing falls back to the defaults.
     */
    String[] hosts;
    int[] ports;
    private int timeout;
    private int delay;
    /**
     * Window size sent as "range" with each scheduled ping; it comes from startPing's interval
     * argument.
     */
    private int range;

    /**
     * Connect times in milliseconds, oldest first; each add first trims to the range carried by
     * its message.
     */
    final List<Integer> pingResults = Collections.synchronizedList(new LinkedList<Integer>());

    /**
     * Used when a message bundle lacks the host or port arrays.
     */
    String[] defaultHosts = { "14.215.177.38"  };
    int[] defaultPorts = { 80 };

    /**
     * get instance
     * 
     * @return NativeTcpPing
     */
    public static NativeTcpPing getInstance() {
        if (instance == null) {
            instance = new NativeTcpPing();
            // The app's setting "ixreza_tcp_ping_address" ("host:port") replaces the default target.
            String target = AgentConfig.getSetting("ixreza_tcp_ping_address");
            // Splits at the last colon and needs a non-empty host, e.g. "h:8080" gives host "h"
            // and port 8080; a non-numeric port throws NumberFormatException out of getInstance.
            if (target != null && target.lastIndexOf(':') > 0) {
                instance.defaultHosts = new String[]{target.substring(0, target.lastIndexOf(':'))};
                instance.defaultPorts = new int[]{Integer.parseInt(target.substring(target.lastIndexOf(':') + 1))};
            }
        }
        return instance;
    }

    /**
     * start ping with hosts given as "host:port"
     * 
     * @param hosts
     * @param timeout
     * @param delay
     * @param interval
     * @param mSampleNum
     */
    public void startPing(String[] hosts, int timeout, int delay, int interval, int mSampleNum) throws Exception {
        // Any argument outside these bounds makes the call return without storing anything or
        // starting a ping.
        if (hosts != null && hosts.length > 0 && timeout > 0 && delay > 0 && interval > 0 && mSampleNum > 0 && mSampleNum <= 70000) {
            String[] url = new String[hosts.length];
            int[] port = new int[hosts.length];

            for (int i = 0; i < hosts.length; i++) {
                int seperator = hosts[i].lastIndexOf(":");
                // An entry with no colon leaves its host null and its port 0; "h:80" gives "h" and
                // 80.
                if (seperator != -1) {
                    url[i] = hosts[i].substring(0, seperator);
                    port[i] = Integer.parseInt(hosts[i].substring(seperator + 1, hosts[i].length()));
                }
            }
            this.hosts = url;
            this.ports = port;
            this.timeout = timeout;
            this.delay = delay;
            this.range = interval;
            // The handler has to exist first, because scheduleTcpPing does nothing while handler
            // is null.
            this.startHandler();
            this.scheduleTcpPing();
        }
    }

    public boolean isNetAvailable() {
        // Also true when nothing has been measured yet, since an empty list gives -1.
        return getLatestPing() < 2000;
    }

    /**
     * start ping handler
     */
    private void startHandler() {
        logger = LogManager.getLogger();
        try {
            if (handlerThread == null) {
                handlerThread = new NamedLooperThread("PaTcpingHandler");
            }
            // An already running thread is reused; if starting it throws, the error is only logged
            // and the handler below is still built from it.
            if (!handlerThread.isAlive()) {
                handlerThread.start();
            }
        }
        catch (Throwable e) {
            logger.error("start tcping handler exception:", e);
        }

        if (null == handler) {
            // Created once and bound to the worker thread's looper, so posted messages are handled
            // on that thread.
            handler = new PingHandler(this, handlerThread.getLooper());
        }
    }

    /**
     * schedule a delayed ping
     */
    final void scheduleTcpPing() {
        try {
            if (this.handler != null) {
                Message poolMessage = new Message();
                // Kind 1 marks a scheduled ping and kind 2 an on-demand one; stopPing removes both
                // kinds.
                poolMessage.what = 1;
                Bundle data = new Bundle();
                // When hosts or ports is still null these checks fail, so the bundle carries no
                // arrays and performTcpPing uses the defaults.
                if (hosts instanceof Object[] && ports instanceof int[]) {
                    data.putStringArray("hosts", hosts);
                    data.putIntArray("ports", ports);
                }
                data.putInt("timeout", timeout);
                data.putInt("range", range);
                poolMessage.setData(data);
                // Posts a single message after delay milliseconds.
                handler.sendMessageDelayed(poolMessage, delay);
            }
        }
        catch (Exception e) {
            Statistics.setUserException("KYClassCastException", e.getMessage(), StringUtils.stackTraceToString(e.getStackTrace()));
        }
    }

    /**
     * stop ping
     */
    public void stopPing() {
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            // The thread reference is dropped only if quitLooper reports success, while the
            // handler is always dropped, so later requests do nothing until startPing runs again.
            if (handlerThread.quitLooper()) {
                handlerThread = null;
            }
            handler = null;
        }
    }

    /**
     * get ping result average
     * 
     * @return result
     */
    public int getPingAverage() {
        int result = -1;
        synchronized (this.pingResults) {
            int size = this.pingResults.size();
            if (size > 0) {
                int sum = 0;
                for (Integer i : this.pingResults) {
                    sum += i;
                }
                // Integer division truncates, e.g. results {10, 15} average to 12.
                result = sum / size;
            }
        }
        return result;
    }

    /**
     * get the latest ping result
     * 
     * @return the latest result
     */
    private int getLatestPing() {
        int latest = -1;
        synchronized (this.pingResults) {
            int size = this.pingResults.size();
            if (size > 0) {
                // Adds always append, so the last element is the newest measurement.
                latest = this.pingResults.get(size - 1);
            }
        }
        return latest;
    }

    public int defaultNetworkQuality() {
        return this.getLatestPing();
    }

    public int realTimeNetworkQuality() {
        int quality = 0;
        try {
            // With a range of 1, a non-empty list drops its oldest entry for each new one, so the
            // list keeps its size.
            this.requestPing(1);
            // Gives the handler thread 100 ms; if the connect has not finished by then, the
            // previous latest value is read.
            Thread.sleep(100);
            quality = this.getLatestPing();
        }
        catch (Exception e) {
            return quality;
        }
        // A latest value of 2000 ms or more queues three more pings and then averages the whole
        // list, old entries included.
        if (quality >= 2000) {
            try {
                for (int i = 0; i < 3; i++) {
                    this.requestPing(3);
                }
                Thread.sleep(100);
                quality = this.getPingAverage();
            }
            catch (Exception e) {
            }
        }
        return quality;
    }

    private void requestPing(int range) {
        try {
            if (this.handler != null) {
                Message poolMessage = new Message();
                poolMessage.what = 2;
                Bundle data = new Bundle();
                if (hosts instanceof Object[] && ports instanceof int[]) {
                    data.putStringArray("hosts", hosts);
                    data.putIntArray("ports", ports);
                }
                data.putInt("timeout", timeout);
                data.putInt("range", range);
                poolMessage.setData(data);
                handler.sendMessage(poolMessage);
            }
        }
        catch (Exception e) {
            Statistics.setUserException("KYClassCastException_klpa", e.getMessage(), StringUtils.stackTraceToString(e.getStackTrace()));
        }
    }

    /**
     * connect to every host once and keep the last "range" connect times
     */
    static void performTcpPing(NativeTcpPing ping, Bundle bundle) {
        // Any exception, including a failed connect, ends the loop for the remaining hosts and
        // records the whole timeout as that ping's time.
        try {
            String[] hostList = bundle.getStringArray("hosts");
            int[] portList = bundle.getIntArray("ports");
            int timeout = bundle.getInt("timeout");
            int range = bundle.getInt("range");
            // The fallback is also written back to the instance, so later messages carry the
            // default arrays explicitly.
            if (hostList == null || portList == null) {
                hostList = ping.defaultHosts;
                portList = ping.defaultPorts;
                ping.hosts = ping.defaultHosts;
                ping.ports = ping.defaultPorts;
            }
            SoftReference<Socket> reference = new SoftReference<>(new Socket());
            for (int i = 0; i < hostList.length; i++) {
                // One socket serves the first host; because it is closed after each connect, later
                // hosts get a new socket from the branch below.
                Socket socket = reference.get();
                if (socket.isClosed()) {
                    socket = new SoftReference<>(new Socket()).get();
                }
                socket.setKeepAlive(true);
                socket.setSoTimeout(timeout);
                socket.setTcpNoDelay(true);
                long startTime = System.currentTimeMillis();
                // Blocks for up to timeout milliseconds.
                socket.connect(new InetSocketAddress(hostList[i], portList[i]), timeout);
                if (socket.isConnected()) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    // Sliding window: below range the time is appended; otherwise the oldest entry
                    // is dropped first, e.g. range 3 with [5, 7, 9] and a new 4 gives [7, 9, 4].
                    if (ping.pingResults.size() < range) {
                        ping.pingResults.add(Integer.valueOf((int) elapsed));
                    } else {
                        ping.pingResults.remove(0);
                        ping.pingResults.add(Integer.valueOf((int) elapsed));
                    }
                }
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            }
        } catch (Exception e) {
            // The same window rule applies to the failure value, e.g. timeout 1000 appends 1000
            // after dropping the oldest entry once the window is full.
            if (ping.pingResults.size() >= bundle.getInt("range")) {
                ping.pingResults.remove(0);
            }
            ping.pingResults.add(Integer.valueOf(bundle.getInt("timeout")));
        }
    }
}
