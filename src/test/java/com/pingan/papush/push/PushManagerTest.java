/*
 * setUp starts push once and drains the background thread, so each test begins with the device
 * already set up against the local PushServer. Each setter call answers through the shared Results
 * callback. Results counts answers with a semaphore and collects error answers, so await(n) waits
 * for n answers of any kind and then requires that none was an error. The tests check both the
 * server's per-device maps (aliases, tags, ignore, noPush) and the SDK's local stores.
 */
package com.pingan.papush.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pingan.papush.push.net.CustomerPushSetCallback;
import com.pingan.papush.push.util.AppInfoUtil;
import com.pingan.papush.push.util.PrefUtils;
import com.pingan.papush.push.util.PushUtil;

import localserver.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private final PushServer server = new PushServer();
    private final Results results = new Results();
    private Application app;
    private String dvid;

    /** The answers of the setters' callbacks. */
    static class Results implements CustomerPushSetCallback {
        /**
         * Synchronized, because the callbacks may arrive on threads other than the test's.
         */
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Starts with no permits; every answer, success or error, releases exactly one.
         */
        final Semaphore answered = new Semaphore(0);

        @Override
        public void customerPushSetSuccess(String response) {
            answered.release();
        }

        @Override
        public void customerPushSetError(int errorCode, String error) {
            errors.add(errorCode + " " + error);
            answered.release();
        }

        /**
         * tryAcquire takes all count permits at once or fails after 15 s, and errors are checked
         * only afterwards. An error answer therefore still counts toward count: six calls with one
         * failure acquire 6 permits, then fail the equality with one "code message" entry.
         */
        void await(int count) throws InterruptedException {
            assertTrue("answers", answered.tryAcquire(count, 15, TimeUnit.SECONDS));
            assertEquals(Collections.emptyList(), errors);
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        dvid = PushUtil.getDvId(app);
        PushTestSupport.withoutOaidServices();
        PushManager.startPushService(app, null);
        PushTestSupport.drainTaskRunner();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settersReachTheServerAndTheLocalState() throws Exception {
        PushManager.setAlias("a1", results);
        PushManager.setTag(results, "t1", "t2");
        PushManager.removeTag(results, "t1");
        PushManager.setIgnorePush(true, results);
        PushManager.addNoPushMsgStyle(results, "s1");
        PushManager.uploadUid("dev-1", "u1", results);
        // Six setter calls above, so six answers are awaited.
        results.await(6);

        assertEquals("a1", server.aliases.get(dvid));
        assertTrue(server.tags.get(dvid).contains("t2"));
        assertFalse(server.tags.get(dvid).contains("t1"));
        assertEquals(Boolean.TRUE, server.ignore.get(dvid));
        assertEquals(Collections.singleton("s1"), server.noPush.get(dvid));
        // The loop keeps the last request that carries appuid, which is the one uploadUid sent; it
        // goes to the plain statistics path with tdif "1".
        PushServer.Request uid = null;
        for (PushServer.Request request : server.requests) {
            if (request.param("appuid") != null) {
                uid = request;
            }
        }
        assertEquals("/api/statis/" + dvid, uid.path);
        assertEquals("u1", uid.param("appuid"));
        assertEquals("1", uid.param("tdif"));

        // The local side: the alias is kept in preferences, and each added tag leaves a success
        // marker under its own key.
        assertEquals("a1", PrefUtils.getPref("mpush_shared_alias", ""));
        assertEquals("mpush_db_tag_success", AppInfoUtil.getString("mpush_db_tag_t2"));
        // The removed tag t1 has no marker left.
        assertEquals(null, AppInfoUtil.getString("mpush_db_tag_t1"));
        assertEquals("mpush_db_msg_no_push_success", AppInfoUtil.getString("no_push_msg_style_s1"));
    }

    @Test
    public void tagRemovedAndAddedAgainWithinTheHourIsSent() throws Exception {
        // t2 is added, removed and added again in quick succession. The final add must still reach
        // the server, and four answers are awaited for the four calls.
        PushManager.setTag(results, "t1");
        PushManager.setTag(results, "t2");
        PushManager.removeTag(results, "t2");
        PushManager.setTag(results, "t2");
        results.await(4);
        assertTrue(server.tags.get(dvid).contains("t2"));
    }

    /** A read report that the server takes removes only its own id from the cached reads. */
    @Test
    public void readReportKeepsEarlierCachedReads() throws Exception {
        // Seeds an earlier cached read, which the report of m1 must leave in place once the
        // background thread has run it.
        AppInfoUtil.putString("mpush_open_id", "m0");
        PushUtil.handlePush(app, "m1");
        PushTestSupport.drainTaskRunner();
        assertEquals("m0", AppInfoUtil.getString("mpush_open_id"));
    }

    @Test
    public void signatureCheckAnswersNotValid() {
        // The server keys and the algorithm name are hidden strings that stay undecoded.
        assertFalse(PushManager.checkValid(app, "{\"title\":\"T\",\"content\":\"C\",\"dna\":\"c2lnbg==\"}"));
    }
}
