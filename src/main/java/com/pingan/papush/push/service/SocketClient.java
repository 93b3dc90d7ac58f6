/*
 * Owns the TCP connection to the push server and turns incoming frames into intents. connect
 * closes any old socket, opens a new one and sends a plain handshake frame. Each readData call
 * reads one length-prefixed frame, decrypts it with the device id and dispatches on its first
 * byte, either to a push message or to a server ping. A push message is acked, deduplicated by id,
 * rebuilt as JSON and passed to the listener; some are also shown as notifications, subject to a
 * per-package no-disturb window kept by a broadcast receiver. Pings and acks are written to the
 * same output stream as framed, encrypted protobuf messages.
 */
package com.pingan.papush.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pingan.papush.base.EmptyChecker;
import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.api.HttpApi;
import com.pingan.papush.push.api.TaskRunner;
import com.pingan.papush.push.entity.NoDisturbEntity;
import com.pingan.papush.push.service.pb.Msg;
import com.pingan.papush.push.service.pb.Pb;
import com.pingan.papush.push.util.AppInfoUtil;
import com.pingan.papush.push.util.AppUtils;
import com.pingan.papush.push.util.PushUtil;
import com.pingan.papush.push.util.StreamUtils;
import com.ixreza.agent.android.instrumentation.Instrumented;
import com.ixreza.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@Instrumented
public class SocketClient {

    public interface MessageListener {
        void onMessage(Intent data);
    }

    private final Context context;
    private final String deviceId;
    private final SocketClient.MessageListener listener;
    /**
     * 270000 ms, which is 4.5 minutes; PushServiceHelper uses it as the heartbeat scheduling
     * interval.
     */
    public static long HEARTBEAT_INTERVAL = 270000L;

    /**
     * Process-wide instance; the arguments of the first getInstance call decide its device id,
     * context and listener.
     */
    private static SocketClient instance = null;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Maps a package name to its no-disturb settings. Only the INIT broadcast adds entries. The
     * receiver and the reader thread both use the map, so every access synchronizes on it.
     */
    private HashMap<String, NoDisturbEntity> noDisturbMap;

    /**
     * Reset to 0 on each connect and incremented before each ping is sent. A server ping
     * overwrites it with the server's value.
     */
    private long seq;
    private BroadcastReceiver noDisturbReceiver;

    /**
     * Later calls return the existing client and ignore all three arguments.
     */
    public static SocketClient getInstance(String deviceId, Context context, SocketClient.MessageListener listener) {
        synchronized (SocketClient.class) {
            if (instance == null) {
                instance = new SocketClient(deviceId, listener, context);
            }
            return instance;
        }
    }

    private void registerNoDisturbReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.mpushservice.action.NO_DISTURB_TIME");
        filter.addAction("android.mpushservice.action.NO_DISTURB_STATUS");
        filter.addAction("android.mpushservice.action.NO_DISTURB_INIT");
        // The receiver only accepts senders that hold a permission built from the package name;
        // for package "a.b" that is "a.b.papush.broadcast.permission.NO_DISTURB".
        context.registerReceiver(noDisturbReceiver, filter, String.format("%s%s", context.getPackageName(), ".papush.broadcast.permission.NO_DISTURB"), null);
    }

    private void unregisterNoDisturbReceiver() {
        try {
            if (noDisturbReceiver != null) {
                PushLog.debug("PAPush.SocketClient", "取消动态广播DisturbTimeReceiver完成");
            }
        } catch (Throwable e1) {
            PushLog.error("PAPush.SocketClient", "No Disturb BroadcastReceiver Unregister Error");
        }
    }

    private SocketClient(String deviceId, SocketClient.MessageListener listener, Context context) {
        this.deviceId = deviceId;
        this.listener = listener;
        this.context = context;
        this.noDisturbMap = new HashMap();

        PushLog.debug("PAPush.SocketClient", "初始化SocketClient");

        // 注册免打扰动态广播
        this.noDisturbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PushLog.debug("PAPush.SocketClient", "SocketClient中接收到广播Receiver");
                String action = null;
                if (intent == null) {
                    return;
                }
                action = intent.getAction();

                if (EmptyChecker.isEmpty(action))
                    return;

                if ("android.mpushservice.action.NO_DISTURB_STATUS".equals(action)) {
                    PushLog.debug("PAPush.SocketClient", "接收到免打扰开关状态变化通知Receiver");
                    String packagename = intent.getStringExtra("package_name");
                    boolean noDisturbStatus = intent.getBooleanExtra("no_disturb_status", false);
                    synchronized (noDisturbMap) {
                        if (noDisturbMap.containsKey(packagename)) {
                            ((NoDisturbEntity) noDisturbMap.get(packagename)).setEnabled(noDisturbStatus);
                        }
                    }
                    PushLog.debug("PAPush.SocketClient", "当前免打扰开关状态是:" + noDisturbStatus);
                } else if ("android.mpushservice.action.NO_DISTURB_TIME".equals(action)) {
                    PushLog.debug("PAPush.SocketClient", "接收到免打扰时间值变化通知Receiver");
                    try {
                        String packagename = intent.getStringExtra("package_name");
                        NoDisturbEntity noDisturbValue = (NoDisturbEntity) intent.getSerializableExtra("no_disturb_value");
                        synchronized (noDisturbMap) {
                            if (noDisturbMap.containsKey(packagename)) {
                                NoDisturbEntity noDisturbEntity = (NoDisturbEntity) noDisturbMap.get(packagename);

                                noDisturbEntity.setStartHour(noDisturbValue.getStartHour());
                                noDisturbEntity.setStartMinute(noDisturbValue.getStartMinute());
                                noDisturbEntity.setEndHour(noDisturbValue.getEndHour());
                                noDisturbEntity.setEndMinute(noDisturbValue.getEndMinute());
                            }
                        }
                    } catch (Exception localException) {
                    }
                } else if ("android.mpushservice.action.NO_DISTURB_INIT".equals(action)) {
                    PushLog.debug("PAPush.SocketClient", "接收到初始化免打扰数据广播");
                    try {
                        String packagename = intent.getStringExtra("package_name");
                        NoDisturbEntity noDisturbValue = (NoDisturbEntity) intent.getSerializableExtra("no_disturb_value");
                        synchronized (noDisturbMap) {
                            if (!noDisturbMap.containsKey(packagename)) {
                                noDisturbMap.put(packagename, noDisturbValue);
                            }
                        }
                    } catch (Exception localException) {
                    }
                }
            }
        };
        // If registration fails, the error is logged and the client keeps working without
        // no-disturb updates.
        try {
            registerNoDisturbReceiver(context);
        } catch (Exception localThrowable1) {
            PushLog.error("PAPush.SocketClient", "No Disturb BroadcastReceiver Register Error");
        }
        PushLog.debug("PAPush.SocketClient", "注册动态广播Receiver完成");
    }

    public void connect(HttpApi.SyncResult serverAddress) throws Exception {
        // Closes the previous socket and streams first, so a reconnect never leaves the old
        // connection open.
        close();
        seq = 0L;
        PushLog.debug("PAPush.SocketClient", "connect ip: " + serverAddress.host + ", port: " + serverAddress.port);
        socket = new Socket();
        // The read timeout is 600000 ms (10 minutes) and the connect timeout is 8000 ms. A silent
        // server makes readData throw after 10 minutes, which sends ReadWorker back to its retry
        // path.
        socket.setSoTimeout(600000);
        socket.connect(new InetSocketAddress(serverAddress.host, serverAddress.port), 8000);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        PushLog.debug("PAPush.SocketClient", "connected");
        sendAuthHandshake();
    }

    /**
     * The handshake is framed but not encrypted. For device id "d1" the payload is the text
     * "aes,ack|||d1".
     */
    private void sendAuthHandshake() throws IOException {
        String tail = "|||" + this.deviceId;
        String str = "aes,ack" + tail;
        byte[] data = str.getBytes();
        byte[] frame = PushUtil.frame(data);
        this.outputStream.write(frame);
        this.outputStream.flush();
    }

    public void sendPing() {
        try {
            if (this.outputStream != null) {
                // seq is pre-incremented, so the first ping after connect carries 1.
                Pb.Ping ping = Pb.Ping.newBuilder().setSeq(++this.seq).build();
                byte[] data = PushUtil.serialize(ping);
                data = MsgCrypto.encrypt(this.deviceId, data);
                this.outputStream.write(PushUtil.frame(data));
                this.outputStream.flush();
                PushLog.debug("PAPush.SocketClient", "ping: done");
            } else {
                // A missing stream, or any write or encryption error, closes the connection.
                // Closing the socket also makes a blocked readData on the reader thread throw, so
                // ReadWorker reconnects.
                close();
                PushLog.debug("PAPush.SocketClient", "ping not connected, skip: ping");
            }
        } catch (Throwable e) {
            close();
            PushLog.warn("PAPush.SocketClient", e.getMessage());
        }
    }

    /**
     * Unlike sendPing, a failed or skipped ack is only logged and the connection stays open.
     */
    private void sendAck(String msgId) {
        try {
            if (this.outputStream != null) {
                Pb.Ack ack = Pb.Ack.newBuilder().setId(msgId).build();
                byte[] data = PushUtil.serialize(ack);
                data = MsgCrypto.encrypt(this.deviceId, data);
                this.outputStream.write(PushUtil.frame(data));
                this.outputStream.flush();

                PushLog.debug("PAPush.SocketClient", "ack uploadData: done");
            } else
                PushLog.error("PAPush.SocketClient", "ack not connected, skip: uploadData");
        } catch (Throwable e) {
            PushLog.error("PAPush.SocketClient", e.getMessage());
        }
    }

    /**
     * The first time an id is seen it is recorded and the method returns true; any later time it
     * returns false. AppInfoUtil stores the ids.
     */
    private boolean shouldShowMessage(String msgId) {
        boolean isMsgIdExist = AppInfoUtil.containsMsgId(msgId);
        if (isMsgIdExist) {
            PushLog.warn("PAPush.SocketClient", "needShowPushMessage msgId: " + msgId + " exists");
        } else {
            AppInfoUtil.saveMsgId(msgId);
        }
        return !isMsgIdExist;
    }


    private void onData(byte[] data) {
        // The first byte is a type tag: 0 is a push message and 1 is a server ping. Any other tag,
        // and any frame of one byte or less, is ignored. The whole array, tag included, goes to
        // PushUtil.parse.
        if (data.length > 1) {
            PushLog.debug("PAPush.SocketClient", "onData body: " + data[0] + " ----done.");
            switch (data[0]) {
                case 0:
                    Pb.Msg pushMsg = PushUtil.parse(data, Pb.Msg.class);
                    if (pushMsg != null) {
                        this.onPushMessage(pushMsg);
                    }
                    break;
                case 1:
                    Pb.Ping ping = PushUtil.parse(data, Pb.Ping.class);
                    // The client takes over the server's sequence and replies right away. If the
                    // server sends seq 5, the reply carries 6, because sendPing pre-increments.
                    this.seq = ping.getSeq();
                    sendPing();
                    break;
            }
        }
    }

    /**
     * Builds the outgoing JSON from selected fields of the decoded payload, chooses between a
     * data-message intent and a notification intent, then passes the intent to the listener once
     * per target package.
     */
    private void onPushMessage(Pb.Msg pushMsg) {
        Msg msg = PushUtil.toMsg(pushMsg);
        try {
            JSONObject jsonObject = new JSONObject(msg.d);

            final JSONObject pushMessage = new JSONObject();

            String id = jsonObject.optString("id");

            // The ack is queued on TaskRunner, off the reader thread, before the duplicate check,
            // so a repeated id is still acknowledged.
            TaskRunner.execute(new Runnable() {
                public void run() {
                    SocketClient.this.sendAck(id);
                }
            });

            if (!shouldShowMessage(id)) {
                return;
            }

            pushMessage.put("id", id);
            pushMessage.put("app", jsonObject.optString("app"));
            pushMessage.put("title", jsonObject.optString("title"));
            pushMessage.put("content", jsonObject.optString("content"));
            pushMessage.put("dna", jsonObject.optString("dna"));
            pushMessage.put("category", jsonObject.optString("category"));
            pushMessage.put("sound", jsonObject.optString("sound"));
            pushMessage.put("channelId", jsonObject.optString("channelId"));
            pushMessage.put("badge", jsonObject.optInt("badge"));
            pushMessage.put("DevId", deviceId);
            String packageName = pushMsg.getApp();
            // type comes from action.tp. When there is no action, type stays 0 and the message
            // goes out as a plain data broadcast; any other value takes the notification path.
            int type = 0;
            if (!jsonObject.isNull("action")) {
                pushMessage.put("action", jsonObject.getJSONObject("action"));
                type = jsonObject.getJSONObject("action").getInt("tp");
            }
            if (!jsonObject.isNull("ex")) {
                pushMessage.put("ex", jsonObject.getJSONObject("ex"));
            }

            PushLog.info("PAPush.SocketClient", "pushMessage jsonObject: "
                    + (jsonObject instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) jsonObject) : jsonObject.toString()));
            PushLog.info("PAPush.SocketClient", "pushMessage object: "
                    + (pushMessage instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) pushMessage) : pushMessage.toString()));
            PushLog.info("PAPush.SocketClient", "pushMessage type: " + type);

            Intent intent = new Intent();

            if (type == 0) {
                intent.setAction("android.mpushservice.action.media.MESSAGE");

                intent.putExtra("message_string",
                        (pushMessage instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject) pushMessage) : pushMessage.toString());
            } else {
                // For the super package, notification-type messages are dropped with no broadcast
                // and no status upload.
                if (PushUtil.isSuperPackage(packageName)) {
                    PushLog.debug("PAPush.SocketClient", "super pkg not show return: ");
                    return;
                }

                int sMode = jsonObject.optInt("smode");
                pushMessage.putOpt("smode", sMode);

                intent.setAction("android.mpushservice.action.notification.SHOW");

                intent.putExtra("push_show_msg",
                        (pushMessage instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject) pushMessage) : pushMessage.toString());

                // The same notifyId goes into the intent and into any notification shown here, so
                // both refer to one notification slot.
                int notifyId = PushUtil.nextNotifyId();
                intent.putExtra("notifyId", notifyId);

                // The notification is shown directly only if an INIT entry exists for the package.
                // With no-disturb enabled, it is skipped while isInNoDisturbPeriod reports true
                // for the stored window; with no-disturb disabled, it is always shown.
                if (PushUtil.hasMode(sMode, 1)) {
                    PushLog.debug("PAPush.SocketClient", "sMode值为2,显示锁屏通知");
                    NoDisturbEntity noDisturbEntity;
                    synchronized (this.noDisturbMap) {
                        noDisturbEntity = (NoDisturbEntity) this.noDisturbMap.get(packageName);
                    }
                    if (noDisturbEntity != null) {
                        boolean noDisturbStatus = noDisturbEntity.isEnabled();
                        int nodisturbStartHour = noDisturbEntity.getStartHour();
                        int nodisturbStartMinute = noDisturbEntity.getStartMinute();
                        int nodisturbEndHour = noDisturbEntity.getEndHour();
                        int nodisturbEndMinute = noDisturbEntity.getEndMinute();
                        if (noDisturbStatus) {
                            if (!PushUtil.isInNoDisturbPeriod(nodisturbStartHour, nodisturbStartMinute, nodisturbEndHour, nodisturbEndMinute)) {
                                PushUtil.showNotification(this.context, packageName, pushMessage, notifyId);
                            }
                        } else
                            PushUtil.showNotification(this.context, packageName, pushMessage, notifyId);
                    }
                }
            }

            // This package name fans out to one listener call for each package that
            // getMessageReceiverPackages returns, reusing the same intent and setting its package
            // each time.
            if (packageName.equals("com.mrocker.talkingdata.mpush")) {
                List<String> pkgList = PushUtil.getMessageReceiverPackages(context);

                for (String pkg : pkgList) {
                    intent.setPackage(pkg);
                    listener.onMessage(intent);
                }
            } else {
                intent.setPackage(packageName);
                listener.onMessage(intent);
            }

            // When the target app is missing and is not the super package, status 1 for this
            // message id is uploaded.
            if (!PushUtil.isSuperPackage(packageName) && !AppUtils.isPackageInstalled(context, packageName))
                HttpApi.uploadMsgStatus(context, id, packageName, 1);
        } catch (Throwable e) {
            // A JSON error or any other failure drops the message after logging, but the ack
            // queued above still runs.
            PushLog.warn("PAPush.SocketClient", e.getMessage());
        }
    }

    /**
     * A frame is a 4-byte big-endian length followed by that many encrypted bytes. A negative
     * length throws, which ends ReadWorker's read loop.
     */
    void readData() throws IOException, GeneralSecurityException {
        DataInputStream in = new DataInputStream(inputStream);
        int len = in.readInt();
        PushLog.debug("PAPush.SocketClient", "read: " + in + ": " + len);
        if (len < 0) {
            throw new IOException("invalid frame length: " + len);
        }
        byte[] data = readFrame(in, len);
        byte[] decrypted = MsgCrypto.decrypt(deviceId, data);
        onData(decrypted);
    }

    private static byte[] readFrame(DataInputStream in, int len) throws IOException {
        // The data is read in chunks of up to 8192 bytes. The output starts at min(len, 8192)
        // bytes, so a large declared length does not allocate in advance. Example: len 20000 is
        // read as 8192, 8192 and 3616.
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, buf.length));
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                // If the stream ends before the declared length has arrived, an EOFException is
                // thrown instead of returning a short frame.
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Can be called repeatedly. Setting the streams to null makes sendPing and sendAck treat the
     * client as not connected until the next connect.
     */
    public void close() {
        PushLog.info("PAPush.SocketClient", "close: " + this.inputStream);
        StreamUtils.closeStream(this.inputStream);
        StreamUtils.closeStream(this.outputStream);
        this.inputStream = null;
        this.outputStream = null;
        if ((this.socket != null) && (!this.socket.isClosed())) {
            try {
                this.socket.close();
            } catch (IOException localIOException) {
            }
            this.socket = null;
        }
        unregisterNoDisturbReceiver();
    }
}
