/*
 * Keeps one push connection per device and turns its messages into delayed broadcasts. initPushSdk
 * handles the ping and start commands in a service intent, then tries to bind a named
 * LocalServerSocket as a lock, and starts the reader thread only if the bind succeeds. The reader
 * gets a server address over HTTP, connects the shared SocketClient and loops on readData; after
 * an error it backs off and retries. A second thread drains a one-slot queue, so a ping command
 * sends a socket ping and reports statistics off the caller's thread.
 */
package com.pingan.papush.push.service;

import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.os.Handler;

import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.api.HttpApi;
import com.pingan.papush.push.util.AppUtils;
import com.pingan.papush.push.util.NetworkUtil;
import com.pingan.papush.push.util.PrefUtils;
import com.pingan.papush.push.util.PushUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushServiceHelper {
    private static String TAG = "PAPush.PushServiceHelper";

    /**
     * Created lazily by getInstance, so the first Context passed is the one kept for the life of
     * the process.
     */
    private static PushServiceHelper instance = null;

    /**
     * Has room for one entry, so offer drops a ping command while another is still waiting; a
     * burst of ping intents becomes a single send.
     */
    private BlockingQueue<String> pingQueue;
    /**
     * While this socket stays bound, any later bind to the same address throws, and initPushSdk
     * then skips starting another reader.
     */
    private LocalServerSocket lockSocket;
    /**
     * Loop condition for ReadWorker's outer and inner loops; it is set to true just before the
     * reader thread starts.
     */
    private boolean running;
    private SocketClient client;
    /**
     * The no-argument Handler uses the looper of the thread that builds the helper, so the delayed
     * broadcasts run on that thread.
     */
    private Handler handler = new Handler();
    private Context context;

    /**
     * Synchronized on the class, so two concurrent first calls still build only one helper and one
     * SocketClient.
     */
    static synchronized PushServiceHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new PushServiceHelper(ctx);
        }
        return instance;
    }

    private PushServiceHelper(final Context context) {
        this.context = context;

        // The listener is called from SocketClient.onPushMessage, which runs on the reader thread
        // inside readData.
        this.client = SocketClient.getInstance(PushUtil.getDeviceId(context), context, new SocketClient.MessageListener() {
            @Override
            public void onMessage(final Intent data) {
                try {
                    final String pkg = data.getPackage();

                    // The flag or last-package record is updated at once, before the broadcast is
                    // sent.
                    if (PushUtil.isSuperPackage(pkg)) {
                        PushLog.debug(TAG, "onMsg super pkg");
                        PushUtil.clearSuperPackageFlag(context);
                    } else {
                        PushUtil.saveLastPackage(context, data.getPackage());
                    }

                    // The broadcast goes out 200 ms later on the handler's thread. For the super
                    // package the explicit target is removed and the action is replaced, so the
                    // intent is no longer limited to that one package.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (PushUtil.isSuperPackage(pkg)) {
                                PushLog.debug(TAG, "onMsg super pkg sendBroadcast");
                                data.setPackage(null);
                                data.setAction("android.adpushservice.action.media.MESSAGE");
                            }
                            AppUtils.sendBroadcastSafely(context, data);
                        }
                    }, 200);
                } catch (Exception e) {
                    PushLog.error(TAG, "onMessage err :" + e.toString());
                }
            }
        });

        // A raw LinkedBlockingQueue with capacity 1; the elements are command strings.
        this.pingQueue = new LinkedBlockingQueue(1);
        // The consumer loops forever: take blocks until initPushSdk offers a command, and any
        // Throwable is logged so that the loop keeps running.
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        String cmd = (String) pingQueue.take();
                        if ("service-ping".equals(cmd)) {
                            PushServiceHelper.this.client.sendPing();
                            HttpApi.reportStatistics(context);
                        }

                    } catch (Throwable e) {
                        PushLog.error(TAG, e.getMessage());
                    }
                }
            }
        }).start();
    }


    /**
     * Synchronized, so a second call waits until the first one has finished its lock attempt and
     * thread start.
     */
    public synchronized void initPushSdk(Intent intent) {
        PushLog.debug(TAG, "initPushSDK");
        PushLog.debug(TAG, "isHeartbeatEnabled : " + PushUtil.isHeartbeatEnabled());
        if (intent != null) {
            String cmd = intent.getStringExtra("service-cmd");
            PushLog.debug(TAG, "isHeartbeatEnabled : " + cmd);
            // A ping command queues a socket ping and, when heartbeat is enabled, schedules the
            // next ping after HEARTBEAT_INTERVAL (270000 ms). A start command only schedules the
            // heartbeat. A null or other command skips both steps.
            if ((cmd != null) && (cmd.equals("service-ping"))) {
                this.pingQueue.offer(cmd);
                if (PushUtil.isHeartbeatEnabled()) {
                    PushUtil.scheduleHeartbeat(context, SocketClient.HEARTBEAT_INTERVAL);
                }
            } else if ((cmd != null) && (cmd.equals("service-start"))
                    && (PushUtil.isHeartbeatEnabled())) {
                PushUtil.scheduleHeartbeat(context, SocketClient.HEARTBEAT_INTERVAL);
            }
        }
        String socketAddr = "";
        try {
            socketAddr = PushUtil.getSocketAddress(context);
            PushLog.debug(TAG, "initPushSDK new LocalServerSocket, socket addr is " + socketAddr);
            // If another holder has already bound this address, the constructor throws and control
            // goes to the catch, which only logs; no reader starts on that call.
            lockSocket = new LocalServerSocket(socketAddr);
            if (lockSocket != null) {
                PushLog.debug(TAG, "init LocalServerSocket success");
            }
            // Only reached after a successful bind, so each reader thread started here matches a
            // lock held by this process.
            running = true;
            Thread t = new Thread(new ReadWorker());
            t.setName("t-read");
            t.start();
        } catch (Exception e) {
            PushLog.info(TAG, String.format("fail to get global lock, %s, retry later, error is %s", socketAddr, e.toString()));
        }
    }

    /**
     * Each pass of the outer loop checks the network, syncs or reuses a server address, connects
     * and reads until an exception, then sleeps for a back-off that grows with the attempt count.
     */
    private class ReadWorker implements Runnable {

        /**
         * Goes up by one on each attempt made while online and stops at 100; it is passed to
         * PushUtil.getConnectDelay as the back-off input.
         */
        private int retryCount = 0;
        private HttpApi.SyncResult serverAddress = null;
        /**
         * Becomes false when an attempt throws while the network is up. Until it is reset, the
         * cached address is reused instead of calling syncConnect again.
         */
        private boolean connected = true;
        private int failCount = 0;

        @Override
        public void run() {
            PushLog.debug(TAG, "ReadWorker start read");
            while (running) {
                boolean flag = NetworkUtil.isConnected(context);
                if (flag) {
                    try {
                        if (++this.retryCount > 100) {
                            this.retryCount = 100;
                        }

                        //如果tcp连接失败,允许重试3次,避免错误导致的无限等待
                        if (!connected) {
                            this.failCount++;
                            // Example: after a failure, the next two passes see failCount 1 and 2
                            // and reuse the cached address. On the third pass failCount reaches 3,
                            // so connected is reset, failCount returns to 0 and a fresh address is
                            // fetched.
                            if (this.failCount > 2) {
                                connected = true;
                                this.failCount = 0;
                                PushLog.debug(TAG, "connet failed up to 3...");
                            }
                        }
                        // The first pass always syncs because no address is cached yet.
                        if (this.serverAddress == null || connected) {
                            this.serverAddress = HttpApi.syncConnect(context);
                        } else {
                            PushLog.info(TAG, "not need syncConnect now");
                        }

                        if (this.serverAddress.isAvailable()) {
                            PushLog.info(TAG, "loc :" + this.serverAddress.toString());
                            client.connect(this.serverAddress);
                            // readData blocks for one frame at a time. This loop ends only when
                            // running is false or readData throws, for example on the socket's
                            // 600000 ms read timeout or after sendPing closes the connection.
                            while (running) {
                                client.readData();
                                PushLog.debug(TAG, "client.read()");
                            }
                        } else {
                            PushLog.warn(TAG, "ReadWorker loc failed");
                        }
                    } catch (Throwable e) {
                        if (NetworkUtil.isConnected(context)) {//如果网络可用而连接异常，则标示连接异常
                            connected = false;
                        }
                        // Keeps a persistent count of reader failures in preferences, adding one
                        // for each exception.
                        Integer errorCount = PrefUtils.getValue("mpush_shared_line_error", 0);
                        PrefUtils.putValue("mpush_shared_line_error", ++errorCount);
                        PushLog.error(TAG, "ReadWorker read err :" + e.toString());
                    }
                } else {
                    PushLog.warn(TAG, "ReadWorker Network is not connected");
                }
                try {
                    if (running) {
                        // The sleep follows every pass, whether it failed or was offline. The
                        // delay depends on the capped retryCount and on whether the network was up
                        // at the start of the pass.
                        int time = PushUtil.getConnectDelay(retryCount, flag);
                        PushLog.info(TAG, "getConnetDelayTime == " + time);
                        Thread.sleep(time);
                    }
                } catch (InterruptedException localInterruptedException1) {
                }
            }
            // Runs only after running has turned false, and closes the shared client's socket and
            // streams.
            PushServiceHelper.this.client.close();
        }
    }
}
