/*
 * Runs woven app activities against the local tracking server. The first test opens and closes
 * BaseActivity with a callback registered. It then reads the single upload to check the order of
 * page and lifecycle events, and checks that no timed upload happens in the background. The second
 * test clicks a link in SplashActivity's dialog with a view whose id has no resource, and expects
 * WebContentActivity to be started.
 */
package com.pingan.datalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtarel.wzl.R;
import com.obtarel.wzl.SplashActivity;
import com.obtarel.wzl.WebContentActivity;
import com.obtarel.wzl.tools.BaseActivity;
import com.pingan.datalib.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An activity of the app (BaseActivity, woven at build time) opened and closed: TraceAspect's
 * page events and callbacks, and the lifecycle callbacks' hold-time and background events.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceAspectTest extends DatalibTestSupport {

    @Test
    public void openingAndClosingAnActivityGivesPageAndLifecycleEvents() throws Exception {
        final List<String> callbacks = new ArrayList<>();
        // The callback goes straight to init, unlike initSdk, which passes null; onClick records
        // only the page id.
        TrackPoint.init(app, new TrackCallBack() {
            @Override
            public void onPageOpen(String pageId) {
                callbacks.add("open " + pageId);
            }

            @Override
            public void onPageClose(String pageId) {
                callbacks.add("close " + pageId);
            }

            @Override
            public void onClick(String pageId, String elementId) {
                callbacks.add("click " + pageId);
            }
        });
        // Waits only for $10025 to be stored; the config request count is not checked here.
        await(() -> eventIds().contains("$10025"));

        // Runs the whole lifecycle in one go, so the open, close, hold-time and background events
        // all exist before the wait below.
        Robolectric.buildActivity(BaseActivity.class).setup().pause().stop().destroy();
        // Waits for the upload to finish as well as arrive, so the database afterwards reflects
        // what the upload removed.
        await(() -> server.uploads.size() == 1 && !Constant.isUploading);

        assertEquals(Arrays.asList("open BaseActivity", "close BaseActivity"), callbacks);
        // The body's data field is itself a JSON array encoded as a string, hence the second
        // parse.
        JsonArray sent = JsonParser.parseString(json(server.uploads.get(0)).get("data").getAsString()).getAsJsonArray();
        List<String> sentIds = new ArrayList<>();
        for (int i = 0; i < sent.size(); i++) {
            sentIds.add(sent.get(i).getAsJsonObject().get("eventID").getAsString());
        }
        // The two start events come first, then the three from the activity; index 3 is the
        // hold-time event and index 4 is the one carrying appHoldTime.
        assertEquals(Arrays.asList("$10017", "$10025", "$10003", "$10018", "$10005"), sentIds);
        JsonObject hold = sent.get(3).getAsJsonObject();
        assertEquals("BaseActivity", hold.get("pageID").getAsString());
        assertTrue(json(hold.get("ext").getAsString()).get("pageHoldTime").getAsLong() >= 0);
        assertTrue(json(sent.get(4).getAsJsonObject().get("ext").getAsString()).has("appHoldTime"));
        // Only $10004 stays in the database and is not part of the upload.
        assertEquals(Arrays.asList("$10004"), eventIds());

        // in the background the 60 s upload timer is off
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // Real time for any background work to reach the server before the upload count is
        // checked.
        Thread.sleep(200);
        assertEquals(1, server.uploads.size());
    }

    /** A click on a view whose id is no resource id still reaches the app's click handler. */
    @Test
    public void clickOnAViewWithoutAResourceIdReachesTheHandler() throws Exception {
        initSdk();
        ActivityController<SplashActivity> page = Robolectric.buildActivity(SplashActivity.class).setup();
        Activity splash = page.get();
        // SplashActivity shows a dialog on setup, and the first clickable span in its content text
        // is used.
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        ClickableSpan link = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0];
        View view = new View(splash);
        // An arbitrary id that is not defined in R, so no resource name exists for it.
        view.setId(0x1234);
        link.onClick(view);
        assertEquals(WebContentActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        page.pause().stop().destroy();
    }
}
