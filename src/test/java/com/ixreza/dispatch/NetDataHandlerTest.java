/*
 * Feeds socket and DNS events straight into NetDataHandler, as its native hook would, and checks
 * the network events built from them and the backup file written when saveNetResult is on. Times
 * are built from nowUs, so each event falls just after the agent's "now" on its own clock.
 * connectAndClose makes one socket session with fixed offsets (0, 2, 10 and 20 ms, each lasting 1
 * ms), and the expected timings follow from those offsets.
 */
package com.ixreza.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.IxreZa;
import com.ixreza.agent.android.instrumentation.HttpInstrumentation;
import com.ixreza.core.AgentConfig;
import com.ixreza.net.format.DnsEventData;
import com.ixreza.net.format.SocketEventData;
import com.ixreza.urlcollect.HttpReqCollector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetDataHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final AgentRun run = new AgentRun();
    /** The native hook's clock (wall µs) for "now" on the agent's time base. */
    private long nowUs;

    @Before
    public void setUp() throws Exception {
        run.start();
        HttpReqCollector.getInstance().clearPending();
        // Start time in ms times 1000 plus the µs since start, plus 1000, puts nowUs 1 ms ahead;
        // with a start of 1,700,000,000,000 ms and 5,000 µs elapsed it is 1,700,000,000,006,000.
        nowUs = AgentConfig.getInstance().getStartTimeMs() * 1000L + AgentConfig.currentTimeUs() + 1000;
    }

    @After
    public void tearDown() {
        // AgentConfig is a single shared instance, so the backup flag is turned off again for
        // later tests.
        AgentConfig.getInstance().saveNetResult.set(false);
    }

    /** A socket event of the hook, at ms after now and lasting 1 ms, from local port 40001 (socket 7). */
    private void socket(int type, int ms, String ip, int port, String content) {
        // The start is split into whole seconds and leftover µs; 1,700,000,000,123,456 µs gives
        // 1,700,000,000 s and 123,456 µs.
        long start = nowUs + ms * 1000L;
        long end = start + 1000;
        NetDataHandler.getInstance().sendSocketEvent(new SocketEventData((int) (start / 1000000), (int) (start % 1000000),
                (int) (end / 1000000), (int) (end % 1000000), 100, 200, type, 0, 7, 0, 40001, ip, port,
                content == null ? null : content.getBytes(StandardCharsets.ISO_8859_1), false));
    }

    private void connectAndClose(String ip, int port, String request, String response) {
        socket(2, 0, ip, port, null);
        // Without a request the session has only the opening and closing events.
        if (request != null) {
            socket(5, 2, ip, 0, request);
            socket(7, 10, ip, 0, response);
        }
        socket(9, 20, ip, 0, null);
    }

    @Test
    public void hookEventsGoUpAsANetworkEventAndIntoTheBackup() throws Exception {
        File backup = folder.newFile("backup.json");
        AgentConfig.getInstance().saveNetResult.set(true);
        AgentConfig.getInstance().setNetResultPath(backup.getPath());
        // The DNS lookup runs from 3 ms to 1 ms before now, so it ends before the connection at
        // now.
        long start = nowUs - 3000;
        NetDataHandler.getInstance().sendDnsEvent(new DnsEventData((int) (start / 1000000), (int) (start % 1000000),
                (int) ((start + 2000) / 1000000), (int) ((start + 2000) % 1000000), 100, 200, 0, 0,
                "api.shop.test(CNAME: edge.shop.test)", "127.0.0.1", null, false));
        String response = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nok";
        connectAndClose("127.0.0.1", 18086, "GET /native?id=1 HTTP/1.1\r\nHost: api.shop.test\r\n\r\n", response);

        run.upload();
        JSONObject network = run.values("network").get(0);
        assertEquals("http://api.shop.test/native?id=1", network.getString("ru"));
        assertEquals(200, network.getInt("ei"));
        assertEquals("127.0.0.1", network.getString("ti6"));
        assertEquals(18086, network.getInt("tp"));
        // dt is the 2000 µs DNS span, and ct is the 1000 µs of the opening event.
        assertEquals(2000, network.getInt("dt"));
        assertEquals("[\"edge.shop.test\"]", network.getJSONArray("cna").toString());
        assertEquals(1000, network.getInt("ct"));
        // The request ends at 3 ms and the response starts at 10 ms, so rti is 7000 µs.
        assertEquals(7000, network.getInt("rti"));
        assertEquals("text/plain", network.getString("mt"));
        // rds counts the whole response text, headers included.
        assertEquals(response.length(), network.getInt("rds"));
        JSONArray records = new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("mRecords");
        // The backup holds one DNS record and the four socket records, in order, so index 2 is the
        // request.
        assertEquals(5, records.length());
        assertEquals("api.shop.test(CNAME: edge.shop.test)", records.getJSONObject(0).getJSONObject("mDnsMsg").getString("mHostname"));
        JSONObject send = records.getJSONObject(2).getJSONObject("mSocketMsg");
        assertEquals(5, send.getInt("mType"));
        assertEquals(7, send.getInt("mS"));
        assertEquals(40001, send.getInt("mLocalPort"));
    }

    @Test
    public void sessionsWithoutARequestLineAreNamedByTheHookedRequestOrTheHttpDnsResult() throws Exception {
        // The hooked connection to /pay gives a name for the session to the same address that
        // carries no request line.
        HttpInstrumentation.openConnection(new URL("http://127.0.0.1:18086/pay").openConnection());
        Map<String, List<String>> httpDns = new HashMap<>();
        httpDns.put("pay.bank.test", Collections.singletonList("10.0.0.9"));
        IxreZa.setHttpDNSResult(httpDns);
        connectAndClose("127.0.0.1", 18086, null, null);
        // The second session starts 100 ms later, after the first has closed.
        nowUs += 100000;
        connectAndClose("10.0.0.9", 443, null, null);

        run.upload();
        List<JSONObject> network = run.values("network");
        assertEquals(Arrays.asList("http://127.0.0.1:18086/pay", "pay.bank.test:443"),
                Arrays.asList(network.get(0).getString("ru"), network.get(1).getString("ru")));
    }

    /** An IPv6 peer keeps its whole address; stopping the handler twice does nothing. */
    @Test
    public void anIpv6PeerKeepsItsAddressAndASecondStopIsHarmless() throws Exception {
        // The response has no body, only the 204 status line.
        connectAndClose("2001:db8::1", 18086, "GET /v6 HTTP/1.1\r\nHost: api.shop.test\r\n\r\n", "HTTP/1.1 204 No Content\r\n\r\n");
        run.upload();
        assertEquals("2001:db8::1", run.values("network").get(0).getString("ti6"));
        // Calling stop twice in a row must not throw.
        NetDataHandler.getInstance().stop();
        NetDataHandler.getInstance().stop();
    }
}
