/*
 * Checks the SDK's event store through TraceLog and UploadLog. Ids excluded by the pulled config,
 * and every event while collection is off, store nothing. The database holds at most 200 rows.
 * Events saved during an upload wait in the log_content_basic cache, capped at 200, and move to
 * the database when the upload ends.
 */
package com.pingan.datalib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pingan.datalib.DatalibTestSupport;
import com.pingan.datalib.TrackInitial;
import com.pingan.datalib.customlog.TraceLog;
import com.pingan.datalib.net.UploadLog;
import com.pingan.datalib.sphandler.FastSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** What the store keeps, drops and caches, and when it calls for an upload. */
@RunWith(RobolectricTestRunner.class)
public class SharepreferencedUtilTest extends DatalibTestSupport {

    @Test
    public void excludedIdsAndCollectOffStoreNothing() throws Exception {
        // The server's config excludes this page id and these two comma-separated event ids.
        server.pageID = "SecretPage";
        server.eventID = "secret, hidden";
        initSdk();
        TraceLog.onEvent(app, "secret");
        TraceLog.onEvent(app, "hidden");
        // saveData takes the event id and then the page id; the row on SecretPage is dropped and
        // the one on OpenPage kept.
        TraceLog.saveData("shown", "SecretPage", null);
        TraceLog.saveData("shown", "OpenPage", null);
        assertEquals(Arrays.asList("$10017", "$10025", "shown"), eventIds());

        server.isCollect = 0;
        TrackInitial.pullPropertyInfo(app);
        await(() -> Constant.propertyBean.getData().getIsCollect() == 0);
        TraceLog.onEvent(app, "ignored");
        UploadLog.uploadLogHandler();
        // With collection off, no upload starts and the row count stays at three.
        assertFalse(Constant.isUploading);
        assertEquals(3, rows().size());
    }

    @Test
    public void atTwoHundredRowsTheOldestIsDropped() throws Exception {
        initSdk();
        // uploads paused by the retry rule, so the rows pile up
        Constant.REQUEST_RETRY_TIMES = 7;
        // Setting the failure time to now puts the ten-minute pause at its start.
        Constant.FIRST_REQUEST_FAILED = System.currentTimeMillis();
        // 199 saves plus the two start rows make 201, so the oldest, $10017, is dropped, leaving
        // $10025 first and e198 last.
        for (int i = 0; i < 199; i++) {
            TraceLog.saveData("e" + i, "Page", null);
        }
        List<String> ids = eventIds();
        assertEquals(200, ids.size());
        assertEquals("$10025", ids.get(0));
        assertEquals("e198", ids.get(199));
    }

    @Test
    public void duringAnUploadEventsWaitInTheCacheUpToTwoHundred() throws Exception {
        initSdk();
        // Eight events bring the rows to ten and start an upload, which is still running at the
        // check below.
        for (int i = 0; i < 8; i++) {
            TraceLog.onEvent(app, "row");
        }
        assertTrue(Constant.isUploading);
        // 201 saves during the upload, of which only 200 fit into the cache.
        for (int i = 0; i < 201; i++) {
            TraceLog.saveData("cached" + i, "Page", null);
        }
        Map<String, ?> cache = FastSharedPreferences.get("log_content_basic").getAll();
        assertEquals(200, cache.size());
        await(() -> !Constant.isUploading);
        // When the upload ends, the rows it sent are deleted and the 200 cached events move into
        // the database.
        assertEquals(200, rows().size());
        assertTrue(cache.isEmpty());

        // the cap counts the cache, not the app's lifetime: the next upload's events are cached again
        TraceLog.saveData("next", "Page", null);
        // The row stored just above starts the next upload at once.
        assertTrue(Constant.isUploading);
        TraceLog.saveData("cachedAgain", "Page", null);
        assertEquals(1, cache.size());
        await(() -> !Constant.isUploading);
        assertEquals(Arrays.asList("cachedAgain"), eventIds());

        // a restart finds the cache empty on disk too: nothing is inserted twice
        FastSharedPreferences.get("log_count").edit().commit();
        // Clearing the private instance map makes the next get load each store from disk, as after
        // a restart.
        Field instances = FastSharedPreferences.class.getDeclaredField("sInstances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        // copyLogToDB finds no cached events on disk, so the single row is not joined by a
        // duplicate.
        TrackInitial.copyLogToDB(app);
        assertEquals(1, rows().size());
    }
}
