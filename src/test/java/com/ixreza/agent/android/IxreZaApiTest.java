/*
 * Tests drive the static IxreZa entry points against the agent that the AgentRun rule starts, and
 * check the JSON that its local CollectorServer receives. They cover Flutter and socket report
 * calls, the pause, resume, stop and upload controls, builder settings, and the process-list gate.
 * Results are read back through run.collector.on(path), which lists the requests per path, and
 * run.values(kind), which lists the uploaded values of one event kind. Builder settings are static
 * and outlive a test, so the tests that change them reset them in finally blocks.
 */
package com.ixreza.agent.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixreza.core.AgentConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class IxreZaApiTest {
    @Rule
    public final AgentRun run = new AgentRun();

    /**
     * Returns the newest request on /upload. If nothing has arrived yet, get(-1) throws, so call
     * it only after an upload has been sent.
     */
    private JSONObject lastUpload() throws Exception {
        List<CollectorServer.Received> uploads = run.collector.on("/upload");
        return uploads.get(uploads.size() - 1).json();
    }

    @Test
    public void flutterCallsGoUpAsNetworkAndCustomExceptionEvents() throws Exception {
        run.start();
        assertEquals(1, IxreZa.ixrezaFlutterIsActive("ixrezaFlutterIsActive"));
        // NetStart and NetEnd for the same URL are expected to merge into the first of the three
        // network events. Its contentLength arrives as the string "512" and still reads back as
        // the int 512.
        IxreZa.flutterOnMethodCall("ixrezaSetNetData", "{\"type\":\"NetStart\",\"url\":\"https://api.test/a\"}");
        IxreZa.flutterOnMethodCall("ixrezaSetNetData",
                "{\"type\":\"NetEnd\",\"url\":\"https://api.test/a\",\"code\":200,\"contentLength\":\"512\"}");
        // NetTotal times go from milliseconds to microseconds: st is 1000*1000=1000000, rt is
        // (1010-1000)*1000=10000, rti is (1050-1010)*1000=40000 and dti is (1060-1050)*1000=10000.
        IxreZa.ixrezaSetNetData("ixrezaSetNetData", "{\"type\":\"NetTotal\",\"url\":\"http://api.test/b\",\"errCode\":-11111,"
                + "\"code\":201,\"contentLength\":64,\"requestStartTime\":1000,\"requestEndTime\":1010,"
                + "\"responseStartTime\":1050,\"responseEndTime\":1060}");
        // The NetErr errCode -1004 is expected both as se and, mapped, as ei 41004.
        IxreZa.ixrezaSetNetData("ixrezaSetNetData", "{\"type\":\"NetErr\",\"url\":\"http://api.test/c\",\"errCode\":-1004}");
        // The test expects "#" in errordump to become line breaks and the cause to gain the prefix
        // "Caused by: ".
        IxreZa.ixrezaSetExceptionData("ixrezaSetExceptionData",
                "{\"name\":\"StateError\",\"cause\":\"bad state\",\"errordump\":\"at a#at b\"}");

        run.upload();
        List<JSONObject> network = run.values("network");
        assertEquals(3, network.size());
        assertEquals("https://api.test/a", network.get(0).getString("ru"));
        assertEquals(200, network.get(0).getInt("ei"));
        assertEquals(512, network.get(0).getInt("rds"));
        assertEquals(2, network.get(0).getInt("pt"));
        JSONObject total = network.get(1);
        assertEquals(201, total.getInt("ei"));
        assertEquals(1000000, total.getLong("st"));
        assertEquals(10000, total.getInt("rt"));
        assertEquals(40000, total.getInt("rti"));
        assertEquals(10000, total.getInt("dti"));
        assertEquals(41004, network.get(2).getInt("ei"));
        assertEquals(-1004, network.get(2).getInt("se"));
        JSONObject exception = run.values("customexception").get(0);
        assertEquals("StateError", exception.getString("en"));
        assertEquals("Caused by: bad state", exception.getString("cb"));
        assertTrue(exception.getString("ed").endsWith("at a\nat b"));
    }

    @Test
    public void socketInfoCallsGoUpAsNetworkErrorEvents() throws Exception {
        run.start();
        // The connect report is expected as ru "im.test:0", ei 83001, pt 7, and a connect time of
        // 35 turned into ct 35000. The request report gives ei 84004, se 1001 and rti 120000.
        IxreZa.socketConnectInfoWithIP("im.test", "10.0.0.8", 4, 1, 1, 35);
        IxreZa.socketRequestInfoWithIP("im.test", "10.0.0.8", "/im/send", 4, 1, 1001, 120);

        run.upload();
        List<JSONObject> network = run.values("network");
        JSONObject connect = network.get(0);
        assertEquals("im.test:0", connect.getString("ru"));
        assertEquals(83001, connect.getInt("ei"));
        assertEquals(35000, connect.getInt("ct"));
        assertEquals(7, connect.getInt("pt"));
        JSONObject request = network.get(1);
        assertEquals(84004, request.getInt("ei"));
        assertEquals(1001, request.getInt("se"));
        assertEquals(120000, request.getInt("rti"));
        assertTrue(request.getString("rh").startsWith("detector_txd: "));
    }

    @Test
    public void controlCallsPauseResumeStopAndUpload() throws Exception {
        run.start();
        assertEquals(0, IxreZa.upload());
        assertEquals(IxreZa.getSdkVersion(), lastUpload().getJSONObject("h").getString("sv"));
        // Counts are taken here so that later asserts measure increments from this point.
        int uploads = run.collector.on("/upload").size();
        int configs = run.collector.on("/config").size();

        IxreZa.pauseSDK();
        // While paused, upload returns -1 and sends no request.
        assertEquals(-1, IxreZa.upload());
        assertEquals(uploads, run.collector.on("/upload").size());
        // Unpausing is expected to fetch the config once more after run.sync().
        IxreZa.unpauseSDK();
        run.sync();
        assertEquals(configs + 1, run.collector.on("/config").size());
        assertEquals(0, IxreZa.upload());
        IxreZa.stopSDK();
        assertEquals(-1, IxreZa.upload());
        assertFalse(AgentConfig.getInstance().isRunning());
        // The one extra upload is the one made at the resumed upload() call. Neither stopSDK nor
        // the refused call after it adds a request.
        assertEquals(uploads + 1, run.collector.on("/upload").size());
    }

    @Test
    public void builderSettingsGoUpAndTheTcpPingReachesTheCollector() throws Exception {
        // Settings are made before run.start() so that the first config request already carries
        // the app version and channel.
        IxreZa.withApplicationToken("test-token").defineAppVersion("2.0.1").withChannelId("store")
                .withConfigUrl(CollectorServer.ADDRESS + "/config").setRymVersion("1.4").setSDKVersionWithValue("maps", "7.2")
                .setCrashSavePath("/sdcard/crash").withNativeCrashEnabled(false).withTCPPing(true, 3);
        run.start();
        try {
            JSONObject app = run.collector.on("/config").get(0).json().getJSONObject("h").getJSONObject("ai");
            assertEquals("2.0.1", app.getString("av"));
            assertEquals("store", app.getString("ci"));
            IxreZa.upload();
            // Each entry of udr.d[0].ti is turned into "cuf=tc[1][1]". The strings are then
            // sorted, so the check does not depend on entry order.
            JSONArray third = lastUpload().getJSONObject("udr").getJSONArray("d").getJSONObject(0).getJSONArray("ti");
            List<String> values = new ArrayList<>();
            for (int i = 0; i < third.length(); i++) {
                values.add(third.getJSONObject(i).getString("cuf") + "="
                        + third.getJSONObject(i).getJSONArray("tc").getJSONArray(1).getString(1));
            }
            Collections.sort(values);
            assertEquals("[0130324dac9c563a={\"adv\":\"1.4\"}, maps={\"adv\":\"7.2\"}]", values.toString());

            // After the ping finishes on the agent's side, the quality value is only required to
            // be non-negative.
            IxreZa.realTimeNetworkQuality();
            run.sync();
            assertTrue(IxreZa.defaultNetworkQuality() >= 0);
            // Without the collector the connect fails: that ping counts as the whole timeout.
            run.collector.stop();
            try {
                IxreZa.realTimeNetworkQuality();
                run.sync();
                assertEquals(2000, IxreZa.defaultNetworkQuality());
            } finally {
                // The collector is restarted in finally so that the rule's later requests still
                // find a server.
                run.collector.start();
            }
        } finally {
            // Resets the static builder state and the custom values so that later tests start from
            // the defaults.
            IxreZa.withApplicationToken("test-token").defineAppVersion(null).withChannelId("").withTCPPing(false, 0);
            AgentConfig.getInstance().setCustomValues(null);
        }
    }

    @Test
    public void aProcessListWithoutThisProcessKeepsTheAgentOffUnlessAllProcessesAreTraced() throws Exception {
        // The list names only another process, so this start is expected to leave the agent off.
        // withAllLaunch(true) then lets the second start run.
        IxreZa.withApplicationToken("test-token").traceProcessList(Collections.singletonList("com.other:remote"));
        try {
            run.start();
            assertFalse(AgentConfig.getInstance().isRunning());
            IxreZa.withApplicationToken("test-token").withAllLaunch(true);
            run.start();
            assertTrue(AgentConfig.getInstance().isRunning());
        } finally {
            IxreZa.withApplicationToken("test-token").traceProcessList(null).withAllLaunch(false);
        }
    }
}
