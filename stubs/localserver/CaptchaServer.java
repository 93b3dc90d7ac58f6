// Stand-in for the captcha service (a sign-in-like service that is not rebuilt), on 127.0.0.1:18085:
// gettype, get and ajax for the bind captcha, and the second check. It answers from what it is sent:
// get issues a challenge for a gt, ajax asks for a slide captcha for an issued challenge, and the
// second check passes an issued challenge whose seccode is its validate plus "|jordan".
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CaptchaServer {
    public static final int PORT = 18085;
    public static final String ADDRESS = "http://127.0.0.1:" + PORT;

    /** Each request as "path?query", with " " and the body for a POST. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Each second check's verdict: "success" or "fail". */
    public final List<String> verdicts = new CopyOnWriteArrayList<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(CollectorServer.read(exchange.getRequestBody()), "UTF-8");
        received.add(path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
        Map<String, String> in = form(query);
        in.putAll(form(body));
        String gt = in.get("gt");
        String challenge = in.get("challenge");
        try {
            JSONObject reply;
            if (path.equals("/gettype.php")) {
                reply = gt == null ? error("gt missing") : success(new JSONObject().put("type", "slide")
                        .put("slide", "/static/js/slide.js").put("aspect_radio", new JSONObject().put("slide", 103)));
            } else if (path.equals("/get.php")) {
                if (gt == null || challenge == null) {
                    reply = error("gt or challenge missing");
                } else {
                    challenges.put(challenge, gt);
                    reply = success(new JSONObject().put("api_server", exchange.getRequestHeaders().getFirst("Host")));
                }
            } else if (path.equals("/ajax.php")) {
                reply = gt != null && gt.equals(challenges.get(challenge))
                        ? success(new JSONObject().put("result", "slide")) : error("unknown challenge");
            } else if (path.equals("/validate")) {
                String validate = in.get("geetest_validate");
                boolean passed = challenges.containsKey(String.valueOf(in.get("geetest_challenge")))
                        && validate != null && !validate.isEmpty()
                        && (validate + "|jordan").equals(in.get("geetest_seccode"));
                verdicts.add(passed ? "success" : "fail");
                reply = new JSONObject().put("status", passed ? "success" : "fail");
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] out = reply.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("status", "success").put("data", data);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("error", message);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }
}
