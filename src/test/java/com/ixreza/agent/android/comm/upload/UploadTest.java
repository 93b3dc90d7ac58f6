package com.ixreza.agent.android.comm.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.IxreZa;
import com.ixreza.agent.android.harvest.TracedActivity;

import localserver.CollectorServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public final AgentRun run = new AgentRun();

    /** The timer uploads every cycle until an upload reply says needTrace false. */
    @Test
    public void theTimerUploadsEachCycleUntilTheReplyStopsTracing() throws Exception {
        run.start();
        run.advance(60000);
        run.advance(60000);
        assertEquals(2, run.uploads().size());

        run.collector.uploadReply.put("nt", false);
        run.advance(60000);
        run.advance(60000);
        assertEquals(3, run.uploads().size());
    }

    /** IxreZa.upload sends at once, to the reply's data address keyed by app key and device id, and returns the reply code. */
    @Test
    public void uploadSendsAtOnceAndReturnsTheReplyCode() throws Exception {
        run.collector.uploadReply.put("rc", 7);
        run.start();
        assertEquals(7, IxreZa.upload());
        List<CollectorServer.Received> sent = run.collector.on("/upload");
        assertEquals(1, sent.size());
        assertEquals("key=test-token_" + IxreZa.getIxreZaId(), sent.get(0).query);
        assertEquals("test-token", sent.get(0).json().getJSONObject("h").getJSONObject("ai").getString("ai"));
    }

    /** A request the collector did not take stays queued and goes first with the next upload. */
    @Test
    public void aFailedUploadIsResentFirst() throws Exception {
        run.start();
        run.collector.stop();
        assertEquals(-1, IxreZa.upload());
        run.collector.start();
        IxreZa.upload();
        List<CollectorServer.Received> sent = run.collector.on("/upload");
        assertEquals(2, sent.size());
        long first = sent.get(0).json().getJSONObject("udr").getJSONArray("d").getJSONObject(0).getLong("mt");
        long second = sent.get(1).json().getJSONObject("udr").getJSONArray("d").getJSONObject(0).getLong("mt");
        assertTrue(first <= second);
    }

    /** Leaving the last activity sends the exit upload and keeps it in the exit file until a reply code 19 or 80. */
    @Test
    public void theExitUploadIsKeptInTheExitFileUntilCode80() throws Exception {
        run.collector.settings.put("oct", true);
        run.start();
        Robolectric.buildActivity(TracedActivity.class).setup().pause().stop().destroy();
        File exitFile = run.app.getFileStreamPath("exit_upload_new");
        run.sync();
        assertFalse(run.uploads().isEmpty());
        assertTrue(exitFile.exists());

        run.collector.uploadReply.put("rc", 80);
        IxreZa.upload();
        assertFalse(exitFile.exists());
    }

    /** A page viewed after the exit upload goes up with the next upload, though a second exit upload does not run. */
    @Test
    public void aPageViewedAfterTheExitUploadIsNotLost() throws Exception {
        run.collector.settings.put("oct", true);
        run.start();
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(TracedActivity.class).setup().pause().stop().destroy();
            run.sync();
        }
        IxreZa.upload();
        assertEquals(2, run.values("view").stream().filter(v -> v.optInt("m") == 2).count());
    }
}
