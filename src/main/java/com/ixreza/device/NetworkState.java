package com.ixreza.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixreza.core.AgentConfig;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The network the app is on: access mode (1 Wi-Fi, 2 mobile, 3 none or other), subtype, and the
 * TCP connect latency (ms) to the first ping address, measured every ping interval while the ping
 * (or, without a network, the probe) runs. One network state id per run: networkSessionId and
 * stateId are the same value.
 */
public final class NetworkState {
    public static final String networkSessionId = UUID.randomUUID().toString();
    public static final String stateId = networkSessionId;
    private static NetworkState instance;

    private final Context context;
    private int accessMode = 3;
    private int subtype = -1;
    private String typeName = "NONE";
    private boolean connected;
    private int reportedAccessMode = -1;
    private volatile int pingLatency = -1;
    private Timer pingTimer;

    private NetworkState(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        refresh();
    }

    public static synchronized NetworkState getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkState(context);
        }
        return instance;
    }

    public synchronized void refresh() {
        NetworkInfo info = null;
        try {
            info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception ignored) {
        }
        connected = info != null && info.isConnected();
        if (!connected) {
            accessMode = 3;
            subtype = -1;
            typeName = "NONE";
        } else {
            accessMode = info.getType() == ConnectivityManager.TYPE_WIFI ? 1
                    : info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
            subtype = info.getSubtype();
            typeName = info.getTypeName();
        }
    }

    public int getAccessMode() { return accessMode; }
    public int getNetworkSubtype() { return subtype; }
    public String getNetworkTypeName() { return typeName; }
    public int getPingLatency() { return pingLatency; }

    public int updateNetworkSubtype() {
        refresh();
        return subtype;
    }

    public boolean isConnected() {
        refresh();
        return connected;
    }

    public boolean isAvailable() {
        return isConnected();
    }

    /** True once per change of access mode since the last call (the first call counts as a change). */
    public synchronized boolean hasStateChanged() {
        refresh();
        boolean changed = accessMode != reportedAccessMode;
        reportedAccessMode = accessMode;
        return changed;
    }

    public synchronized void startPing() {
        if (pingTimer != null) {
            return;
        }
        pingTimer = new Timer("KY_NetPing", true);
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String[] addresses = AgentConfig.getInstance().getPingAddresses();
                if (addresses.length > 0) {
                    pingLatency = connectTime(addresses[0], 2000);
                }
            }
        }, 0, AgentConfig.getInstance().getPingInterval());
    }

    public synchronized void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    public void startProbe() {
        startPing();
    }

    public void stopProbe() {
        stopPing();
    }

    /** Milliseconds to open a TCP connection to "host:port", or -1 when it fails. */
    static int connectTime(String address, int timeoutMs) {
        int colon = address.lastIndexOf(':');
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), timeoutMs);
            return (int) (System.currentTimeMillis() - start);
        } catch (Exception e) {
            return -1;
        }
    }
}
