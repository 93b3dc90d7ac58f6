// Stand-in for the push SDK's server (com.pingan.papush), which can't be had: its HTTP API on
// 127.0.0.1:18083 (the app's PAPUSH_BASE_URL) and its long connection on 127.0.0.1:18084.
package localserver;

import com.pingan.papush.push.service.MsgCrypto;
import com.pingan.papush.push.service.pb.Pb;
import com.pingan.papush.push.util.PushUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the SDK's form POSTs (one gives the socket's host:port) and keeps what they set: alias,
 * tags, no-push styles and ignore, per device id. On the socket it takes the handshake
 * "aes,ack|||deviceId", answers a device's ping with a ping (not the device's reply to it),
 * records acks, and sends a device a message when asked.
 */
public class PushServer {
    public static final int HTTP_PORT = 18083;
    public static final int SOCKET_PORT = 18084;

    /** One HTTP request: its path and form fields (a field may repeat). */
    public static class Request {
        public final String path;
        public final Map<String, List<String>> params;

        Request(String path, Map<String, List<String>> params) {
            this.path = path;
            this.params = params;
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    public final Map<String, String> aliases = new ConcurrentHashMap<String, String>();
    public final Map<String, Set<String>> tags = new ConcurrentHashMap<String, Set<String>>();
    public final Map<String, Set<String>> noPush = new ConcurrentHashMap<String, Set<String>>();
    public final Map<String, Boolean> ignore = new ConcurrentHashMap<String, Boolean>();
    /** Message ids the devices acked, and the seq of every ping they sent. */
    public final List<String> acks = Collections.synchronizedList(new ArrayList<String>());
    public final List<Long> pings = Collections.synchronizedList(new ArrayList<Long>());

    private final Map<String, Socket> devices = new ConcurrentHashMap<String, Socket>();
    private HttpServer http;
    private ServerSocket socketServer;

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, HTTP_PORT), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI().getPath(), new String(CollectorServer.read(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        http.start();
        socketServer = new ServerSocket();
        socketServer.setReuseAddress(true);
        socketServer.bind(new InetSocketAddress(local, SOCKET_PORT));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = socketServer.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    }
                } catch (IOException closed) {
                }
            }
        }).start();
    }

    public void stop() {
        http.stop(0);
        try {
            socketServer.close();
        } catch (IOException e) {
        }
        dropConnections();
    }

    private String answer(String path, String form) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = pair.substring(0, eq);
                if (!params.containsKey(name)) {
                    params.put(name, new ArrayList<String>());
                }
                params.get(name).add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Request request = new Request(path, params);
        String[] p = path.split("/");
        // p: "", "api", then the endpoint's parts; p[3] is the device id where one is given.
        if (path.startsWith("/api/q/a/")) {
            requests.add(request);
            return "127.0.0.1:" + SOCKET_PORT;
        }
        if (path.startsWith("/api/dv/") && p.length > 4) {
            String dvid = p[3];
            if (p[4].equals("alias")) {
                if (request.param("alias") == null) {
                    aliases.remove(dvid);
                } else {
                    aliases.put(dvid, request.param("alias"));
                }
            } else if (p[4].equals("tag")) {
                update(tags, dvid, request, "tag");
            } else if (p[4].equals("nopush")) {
                update(noPush, dvid, request, "nopush");
            } else if (p.length > 5 && p[5].equals("ignore")) {
                ignore.put(dvid, "1".equals(request.param("ignore")));
            }
        }
        requests.add(request);
        return "ok";
    }

    /** off 0 adds the values, 1 removes them, -1 removes all. */
    private static void update(Map<String, Set<String>> store, String dvid, Request request, String name) {
        Set<String> values = store.get(dvid);
        if (values == null) {
            values = Collections.synchronizedSet(new HashSet<String>());
            store.put(dvid, values);
        }
        List<String> given = request.params.containsKey(name) ? request.params.get(name) : new ArrayList<String>();
        String off = request.param("off");
        if ("-1".equals(off)) {
            values.clear();
        } else if ("1".equals(off)) {
            values.removeAll(given);
        } else {
            values.addAll(given);
        }
    }

    private void serve(Socket socket) {
        String deviceId = null;
        long lastSentSeq = -1;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String handshake = new String(readFrame(in), "UTF-8");
            deviceId = handshake.substring(handshake.indexOf("|||") + 3);
            devices.put(deviceId, socket);
            while (true) {
                byte[] data = MsgCrypto.decrypt(deviceId, readFrame(in));
                if (data[0] == 1) {
                    long seq = PushUtil.parse(data, Pb.Ping.class).getSeq();
                    pings.add(seq);
                    if (seq != lastSentSeq + 1) {
                        lastSentSeq = seq;
                        write(deviceId, PushUtil.serialize(Pb.Ping.newBuilder().setSeq(seq).build()));
                    }
                } else if (data[0] == 2) {
                    acks.add(PushUtil.parse(data, Pb.Ack.class).getId());
                }
            }
        } catch (Exception closed) {
            if (deviceId != null) {
                devices.remove(deviceId, socket);
            }
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private void write(String deviceId, byte[] data) throws Exception {
        Socket socket = devices.get(deviceId);
        if (socket == null) {
            throw new IOException("device not connected: " + deviceId);
        }
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(PushUtil.frame(MsgCrypto.encrypt(deviceId, data)));
            out.flush();
        }
    }

    public boolean isConnected(String deviceId) {
        return devices.containsKey(deviceId);
    }

    /** Sends a connected device a message for the app package, json being its fields. */
    public void send(String deviceId, String app, String json) throws Exception {
        write(deviceId, PushUtil.serialize(Pb.Msg.newBuilder().setApp(app).setD(json).build()));
    }

    /** Closes every device's connection, as a network break would. */
    public void dropConnections() {
        for (Socket socket : devices.values()) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        devices.clear();
    }

    /** The first request to the path, waiting up to timeoutMs for it. */
    public Request await(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (requests) {
                for (Request request : requests) {
                    if (request.path.equals(path)) {
                        return request;
                    }
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
