/*
 * Feeds media hooks (player, push stream and RTC stats) with made-up values and checks the
 * livestream and videocall events that go up. The agent starts before each test. The stats tests
 * build StatsReport objects with report(), and the uploaded sample tables, whose first row holds
 * the column keys, are read back as objects with row().
 */
package com.ixreza.agent.android.harvest.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.instrumentation.WebRTCInstrumentation;
import com.pingan.hapsdk.StatsReport;
import com.pingan.palivesdk.framework.sdk.model.PlayOption;
import com.pingan.pfmcbase.state.PFMCErrCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaHooksTest {
    private static final String STREAM = "rtmp://live.test/app/room42";
    @Rule
    public final AgentRun run = new AgentRun();

    @Before
    public void setUp() throws Exception {
        run.start();
    }


    private static StatsReport report(String id, double timestamp, String mediaType, String... values) {
        // The first entry always holds mediaType and the pairs follow, so 14 strings give 7 pairs
        // and 8 entries. An odd count would read past the end of values.
        StatsReport.Value[] list = new StatsReport.Value[values.length / 2 + 1];
        list[0] = new StatsReport.Value("mediaType", mediaType);
        for (int i = 0; i < values.length; i += 2) {
            list[i / 2 + 1] = new StatsReport.Value(values[i], values[i + 1]);
        }
        return new StatsReport(id, "ssrc", timestamp, list);
    }

    /** The rows of an uploaded table ([keys, row...]) as objects. */
    private static JSONObject row(JSONArray table, int index) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < table.getJSONArray(0).length(); i++) {
            // Pairs header key i with column i of row index. Index 0 would return the header
            // itself.
            row.put(table.getJSONArray(0).getString(i), table.getJSONArray(index).get(i));
        }
        return row;
    }

    @Test
    public void playerHooksGoUpAsALivestreamEvent() throws Exception {
        // The play URL has a query and the stream id does not. The event is expected under the
        // bare URL, with li taken from its last path segment, "room42".
        MediaInfo.setPlayUrl(STREAM + "?token=1", null);
        assertEquals(1, MediaInfo.StartPlay(STREAM, new PlayOption()));
        MediaInfo.OnFirstFrameUpdate(STREAM, 1280, 720);
        MediaInfo.OnNetStatusUpdate(0, 0, 40, 120);
        // Quality 3, 5 fps and bitrate 800, with a latency of 120 from the net-status call, are
        // expected in the first sample row.
        MediaInfo.OnPlayQualityUpdate(3, STREAM, 5, 800);
        MediaInfo.StopPlay(STREAM);

        run.upload();
        JSONObject stream = run.values("livestream").get(0);
        assertEquals(STREAM, stream.getString("si"));
        assertEquals("room42", stream.getString("li"));
        // ut 2 marks the player event, and the push test expects 1.
        assertEquals(2, stream.getInt("ut"));
        assertTrue(stream.getLong("bt") > 0 && stream.getLong("et") >= stream.getLong("bt"));
        JSONObject sample = row(stream.getJSONArray("lsrtd"), 1);
        assertEquals(5, sample.getInt("fps"));
        assertEquals(800, sample.getInt("br"));
        assertEquals(3, sample.getInt("q"));
        assertEquals(120, sample.getInt("l"));
    }

    @Test
    public void pushHooksGoUpAsAProducerLivestreamEvent() throws Exception {
        // The "?auth=x" query is expected to be dropped from url, and the last path segment
        // becomes si.
        MediaInfo.onConnectSucc("rtmp://push.test/app/anchor9?auth=x");
        run.sync();
        // Two seconds pass between connect and disconnect, and one sample row is expected (lsrtdc
        // 1).
        run.advance(2000);
        MediaInfo.onStreamDisconnect(3, "rtmp://push.test/app/anchor9");

        run.upload();
        JSONObject stream = run.values("livestream").get(0);
        assertEquals(1, stream.getInt("ut"));
        assertEquals("anchor9", stream.getString("si"));
        assertEquals("rtmp://push.test/app/anchor9", stream.getString("url"));
        assertEquals(1, stream.getInt("lsrtdc"));
    }

    @Test
    public void rtcHooksGoUpAsVideoCallEvents() throws Exception {
        WebRTCInstrumentation.setRoomID("room-7");
        WebRTCInstrumentation.setPhone("13800000000");
        WebRTCInstrumentation.joinMeeting("room-7");
        // Two rounds of stats a second apart: the second gives the rates.
        for (int i = 0; i < 2; i++) {
            // bytesSent goes from 64000 to 189000 one second apart: 125000 bytes * 8 / 1000 gives
            // the 1000 expected as br in the second sample. The packet counts end at 150 sent and
            // 60 received.
            WebRTCInstrumentation.onComplete(new StatsReport[]{
                    report("ssrc_1_send", 1700000000000d + i * 1000, "video", "bytesSent", String.valueOf(64000 + i * 125000),
                            "packetsSent", String.valueOf(50 + i * 100), "packetsLost", "1", "googFrameWidthSent", "640",
                            "googFrameHeightSent", "360", "googFrameRateSent", "25", "googRtt", "30"),
                    report("ssrc_2_recv", 1700000000000d + i * 1000, "audio", "bytesReceived", "8000",
                            "packetsReceived", String.valueOf(40 + i * 20), "packetsLost", "2", "audioOutputLevel", "100"),
                    // A report without values is skipped.
                    new StatsReport("ssrc_3_recv", "ssrc", 1700000000000d + i * 1000, new StatsReport.Value[0])});
        }
        // The error code is expected to show up in the sample rows, with e 1 in row 1 and ec 70100
        // in row 2.
        WebRTCInstrumentation.onPFMCErrCode(new PFMCErrCode(100), "timeout");

        run.upload();
        List<JSONObject> calls = run.values("videocall");
        // The empty report is skipped, so two calls remain: video send (mt 1, tt 1) and audio
        // receive (mt 2, tt 2).
        assertEquals(2, calls.size());
        JSONObject videoSend = calls.get(0);
        assertEquals("room-7", videoSend.getString("ri"));
        assertEquals("13800000000", videoSend.getString("ui"));
        assertEquals(1, videoSend.getInt("mt"));
        assertEquals(1, videoSend.getInt("tt"));
        assertEquals(640, videoSend.getInt("fw"));
        assertEquals(150, videoSend.getInt("p"));
        JSONArray samples = videoSend.getJSONArray("vcrd");
        assertEquals(1, row(samples, 1).getInt("e"));
        assertEquals(70100, row(samples, 2).getInt("ec"));
        // Row 4 is the second stats round, which carries the frame rate, rate and rtt.
        JSONObject second = row(samples, 4);
        assertEquals(25, second.getInt("fps"));
        assertEquals(1000, second.getInt("br"));
        assertEquals(30, second.getInt("rtt"));
        JSONObject audioReceive = calls.get(1);
        assertEquals(2, audioReceive.getInt("mt"));
        assertEquals(2, audioReceive.getInt("tt"));
        assertEquals(60, audioReceive.getInt("p"));
    }

    /** A call event without stats goes up once, not again with each later upload. */
    @Test
    public void aCallEventWithoutStatsGoesUpOnce() throws Exception {
        WebRTCInstrumentation.joinMeeting("room-7");
        run.upload();
        // The second upload must not resend the call event, so exactly one is expected.
        run.upload();
        assertEquals(1, run.values("videocall").size());
    }
}
