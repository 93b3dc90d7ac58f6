// Stand-in for the performance agent's collector, on 127.0.0.1:18080. It answers the config request
// (POST /config) with {"cr": settings}, the extended rules (POST /config_ex) with {"ld": exRules},
// and any other POST (the uploads, at the config reply's "dsa") with {"udr": uploadReply}. Each body
// is gunzipped when it is gzip and kept, so a test can read the JSON the agent sent.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class CollectorServer {
    public static final int PORT = 18080;
    public static final String ADDRESS = "http://127.0.0.1:" + PORT;

    /** One request the collector received: its path, query and (gunzipped) body. */
    public static class Received {
        public final String path;
        public final String query;
        public final String body;

        Received(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    /** The config reply's "cr" object; "mt" (monitor time) is the server's clock when not set. */
    public final Map<String, Object> settings = new ConcurrentHashMap<>();
    /** The config_ex reply's "ld": a JSON array (as a string) of rule lists. */
    public volatile String exRules = "[]";
    /** The upload reply's "udr" object. */
    public final Map<String, Object> uploadReply = new ConcurrentHashMap<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public CollectorServer() {
        settings.put("nt", true);
        settings.put("rc", 0);
        settings.put("dk", "collector-device-key");
        settings.put("pa", "127.0.0.1:" + PORT);
        settings.put("dsa", ADDRESS + "/upload");
        settings.put("smi", "stat-main-1");
        settings.put("dbcs", Arrays.asList(60));
        settings.put("ncc", 0);
        settings.put("rol", 0);
        settings.put("mct", Arrays.asList("Net", "Crash", "Webview", "Interact", "ANR", "Lag", "Activity",
                "ActionActivity", "Session", "Live", "VideoCall", "Flutter"));
        uploadReply.put("rc", 0);
        uploadReply.put("nt", true);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received on paths starting with the given one. */
    public List<Received> on(String pathPrefix) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(pathPrefix)) {
                list.add(r);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
            body = read(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        received.add(new Received(path, exchange.getRequestURI().getRawQuery(), new String(body, "UTF-8")));
        JSONObject reply = new JSONObject();
        try {
            if (path.equals("/config")) {
                JSONObject cr = new JSONObject(settings);
                if (!cr.has("mt")) {
                    cr.put("mt", System.currentTimeMillis());
                }
                reply.put("cr", cr);
            } else if (path.equals("/config_ex")) {
                reply.put("ld", exRules);
            } else {
                reply.put("udr", new JSONObject(uploadReply));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] out = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The stream's bytes to its end (the other local servers read their requests with it too). */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
