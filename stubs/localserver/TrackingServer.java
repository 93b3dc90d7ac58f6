// Local replacement for the tracking SDK's collection server (appConfig and dataCollect), on
// 127.0.0.1:18081: answers appConfig from the fields below and keeps every body it receives.
package localserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
    public static final int PORT = 18081;

    /** appConfig reply settings */
    public volatile int code = 200;
    public volatile int isCollect = 1;
    public volatile int isPadOpen = 1;
    public volatile int isAuto = 1;
    public volatile String pageID;
    public volatile String eventID;
    /** HTTP status that dataCollect answers with */
    public volatile int dataCollectStatus = 200;

    /** Request bodies as received, in order (the comment field stays encrypted). */
    public final List<String> configRequests = new CopyOnWriteArrayList<>();
    public final List<String> uploads = new CopyOnWriteArrayList<>();

    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/ddpDataCollectController/appConfig", exchange -> {
            configRequests.add(new String(CollectorServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JsonObject data = new JsonObject();
            data.addProperty("isCollect", isCollect);
            data.addProperty("isPadOpen", isPadOpen);
            data.addProperty("isKYOpen", 1);
            data.addProperty("pageID", pageID);
            data.addProperty("eventID", eventID);
            data.addProperty("isAuto", isAuto);
            data.addProperty("configInfo", "0000000000");
            JsonObject reply = new JsonObject();
            reply.addProperty("code", code);
            reply.addProperty("msg", code == 200 ? "success" : "failed");
            reply.addProperty("success", code == 200);
            reply.add("data", data);
            reply.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            send(exchange, 200, reply.toString());
        });
        server.createContext("/ddpDataCollectController/dataCollect", exchange -> {
            uploads.add(new String(CollectorServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            send(exchange, dataCollectStatus, "{\"code\":" + dataCollectStatus + "}");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
