/*
 * Drives the standalone captcha dialog under Robolectric. Each test builds a fresh activity and
 * dialog through dialog() and plays the page's side by calling the dialog's JsBridge methods
 * directly. It then checks what the listener heard. The main looper is idled after gtReady before
 * the dialog is inspected, and the timeout test relies on the 3000 ms passed to the constructor.
 */
package com.geetest.gt3unbindsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The standalone captcha dialog; the test plays the page's part through its JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class GtCaptchaDialogTest {
    /**
     * Holds the listener callbacks in arrival order, one string each, so a test can compare the
     * whole sequence with a single assertEquals.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;

    @Test
    public void showsItsPageAndReportsTheResult() {
        GtCaptchaDialog dialog = dialog();
        GtCaptchaDialog.JsBridge page = dialog.new JsBridge();
        page.gtReady();
        // Lets the main-looper work queued by gtReady run before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isShowing());
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The expected URL carries the constructor's arguments. The bracketed server list arrives
        // without its brackets, width 100 becomes 100%, the empty title stays empty and timeout is
        // 3000.
        assertEquals(ApiConfig.baseUrl + "?&gt=gt-2&challenge=ch-2&lang=en&title=&slide=/static/js/slide.js&type=slide"
                + "&api_server=" + ApiConfig.defaultApiServer + "&static_servers=a.example/,b.example/&width=100%&timeout=3000",
                shadowOf(web).getLastLoadedUrl());
        // Status "1" with a validate JSON and an empty third argument yields onResult with an
        // empty status (hence the two spaces in the string), then onValidate with passed true and
        // the JSON unchanged.
        page.gtCallBack("1", "{\"geetest_validate\":\"v\"}", "");
        assertEquals(Arrays.asList("result  true", "validate true {\"geetest_validate\":\"v\"}"), heard);
    }

    @Test
    public void pageNotLoadedInTimeReportsTimeout() {
        dialog();
        // No gtReady is sent, so after the 3000 ms timeout the listener hears onTimeout, then
        // onResult with status 204 and false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList("timeout", "result 204 false"), heard);
    }

    /** Dismissed on the activity's way out, the dialog still closes its window. */
    @Test
    public void dismissWhileTheActivityFinishesClosesTheDialog() {
        GtCaptchaDialog dialog = dialog();
        dialog.new JsBridge().gtReady();
        shadowOf(Looper.getMainLooper()).idle();
        activity.finish();
        dialog.dismiss();

        assertFalse(dialog.isShowing());
    }

    /**
     * Builds a set-up activity and keeps it in the field for the finish test. It then creates a
     * dialog whose every listener callback is recorded in heard.
     */
    private GtCaptchaDialog dialog() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GtCaptchaDialog dialog = new GtCaptchaDialog(activity, "gt-2", "ch-2", "", "[a.example/,b.example/]", "slide",
                "/static/js/slide.js", "en", 100, 3000);
        dialog.setGtListener(new GtCaptchaDialog.GtListener() {
            @Override
            public void onValidate(boolean passed, String gt3Msg) {
                heard.add("validate " + passed + " " + gt3Msg);
            }

            @Override
            public void onRetry() {
                heard.add("retry");
            }

            @Override
            public void onLoadSuccess() {
                heard.add("loaded");
            }

            @Override
            public void onResult(String status, Boolean result) {
                heard.add("result " + status + " " + result);
            }

            @Override
            public void onClose() {
                heard.add("close");
            }

            @Override
            public void onTimeout() {
                heard.add("timeout");
            }
        });
        return dialog;
    }
}
