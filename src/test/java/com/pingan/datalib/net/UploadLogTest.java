/*
 * Runs UploadLog against the local tracking server. Against a failing server it retries seven
 * times, then uploads stop until ten minutes after the first failure, and a later success resets
 * the retry count. The second test checks that the 60-second timer, a Wi-Fi connect broadcast and
 * an uncaught exception each start an upload.
 */
package com.pingan.datalib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pingan.datalib.DatalibTestSupport;
import com.pingan.datalib.customlog.TraceLog;
import com.pingan.datalib.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

/** The upload, its retry rule and what starts it. */
@RunWith(RobolectricTestRunner.class)
public class UploadLogTest extends DatalibTestSupport {

    @Test
    public void failedUploadsKeepTheRowsAndPauseTenMinutesAfterSevenFailures() throws Exception {
        initSdk();
        // HTTP 500 makes every upload fail, so the two start rows stay in the database.
        server.dataCollectStatus = 500;
        for (int i = 1; i <= 7; i++) {
            final int sent = i;
            UploadLog.uploadLogHandler();
            // Waiting for isUploading to drop makes each call start a new attempt instead of
            // meeting one still running.
            await(() -> server.uploads.size() == sent && !Constant.isUploading);
        }
        assertEquals(2, rows().size());
        // The eighth call starts nothing: isUploading is still false right after it.
        UploadLog.uploadLogHandler();
        assertFalse(Constant.isUploading);

        // Moves the first-failure time back by 600000 ms, ten minutes, which ends the pause.
        Constant.FIRST_REQUEST_FAILED -= 600000L;
        server.dataCollectStatus = 200;
        UploadLog.uploadLogHandler();
        await(() -> server.uploads.size() == 8 && rows().isEmpty());
        assertEquals(0, Constant.REQUEST_RETRY_TIMES);
        JsonObject body = json(server.uploads.get(7));
        // time must be text holding a whole number; Long.parseLong would throw otherwise.
        assertEquals(Long.parseLong(body.get("time").getAsString()), body.get("time").getAsLong());
        assertFalse(body.get("comment").getAsString().isEmpty());
    }

    @Test
    public void theTimerWifiAndACrashStartAnUpload() throws Exception {
        // A handler that does nothing, installed before init; stopAll restores the one saved in
        // startFresh.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        initSdk();
        // Advancing the main looper by 60 s fires the timed upload.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> server.uploads.size() == 1 && !Constant.isUploading);

        TraceLog.onEvent(app, "beforeWifi");
        // beforeWifi gives the upload started by the Wi-Fi broadcast a row to send.
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(connected);
        await(() -> server.uploads.size() == 2 && !Constant.isUploading);

        // Calls the current default handler directly, so no thread dies; the crash row must be
        // first in the next upload.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        await(() -> server.uploads.size() == 3 && !Constant.isUploading);
        JsonArray data = JsonParser.parseString(json(server.uploads.get(2)).get("data").getAsString()).getAsJsonArray();
        JsonObject crash = data.get(0).getAsJsonObject();
        assertEquals("$10008", crash.get("eventID").getAsString());
        assertEquals(true, json(crash.get("ext").getAsString()).get("crashInfo").getAsString().contains("boom"));
    }
}
