/*
 * Drives the PACaptcha module's launch against a local CaptchaServer and checks how the JS promise
 * settles. Each test builds a fresh module on a set-up Activity and launches with serveApis
 * pointing at the server. It then reads the GT3BindDialog's private webView by reflection and
 * plays the page by calling JSInterface methods. The main looper is idled after each step because
 * the dialog and module post their work there. The settled array records which promise method ran
 * and with what, and the server is started before and stopped after every test.
 */
package com.obtarel.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.geetest.gt3unbindsdk.ApiConfig;
import com.geetest.gt3unbindsdk.Bind.GT3BindDialog;
import com.geetest.gt3unbindsdk.Gt3GeetestTestMsg;
import com.geetest.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import localserver.CaptchaServer;

/**
 * PACaptcha.launch as JS calls it, against the local captcha service; the test plays the captcha
 * page's part through its JS interface, since page scripts do not run under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaModuleTest {
    private final CaptchaServer server = new CaptchaServer();
    /**
     * Slot 0 holds "resolve" or "reject", slot 1 the resolved value or the reject code, and slot 2
     * the reject message; all three stay null until the module settles the promise, which the
     * tests poll for.
     */
    private final Object[] settled = new Object[3];
    /**
     * Records the outcome in settled instead of handing it to JS.
     */
    private final Promise promise = new Promise() {
        @Override
        public void resolve(Object value) {
            settled[0] = "resolve";
            settled[1] = value;
        }

        @Override
        public void reject(String code, String message) {
            settled[0] = "reject";
            settled[1] = code;
            settled[2] = message;
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void solvedCaptchaResolvesWithTheThreeValues() throws Exception {
        WebView page = launch("/get.php");
        // The bind page URL must carry the gt and challenge values and an api_server built from
        // resPath without its trailing slash; startsWith leaves room for further parameters after
        // it.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ApiConfig.BIND_PAGE_URL
                + "?&gt=gt-1&challenge=ch-1&lang=zh-cn&title=&slide=/static/js/slide.js&type=slide&api_server=127.0.0.1:18085"));
        // gtReady followed by gtCallBack with status "1" and the validation JSON is the sequence
        // the page sends after a solve; the module then sends the three values to the server,
        // which answers with a verdict.
        call(page, "gtReady");
        call(page, "gtCallBack", "1", "{\"geetest_challenge\":\"ch-1\",\"geetest_validate\":\"v9\",\"geetest_seccode\":\"v9|jordan\"}", "");
        waitFor(() -> settled[0] != null);

        assertEquals("resolve", settled[0]);
        // A TreeMap sorts the keys, so the string comparison does not depend on the hash map's
        // order.
        assertEquals("{geetest_challenge=ch-1, geetest_seccode=v9|jordan, geetest_validate=v9}",
                new TreeMap<>(((WritableNativeMap) settled[1]).toHashMap()).toString());
        assertEquals(Arrays.asList("success"), server.verdicts);
        // The | in the seccode must arrive percent-encoded as %7C, which shows the values are sent
        // URL-encoded.
        assertTrue(server.received.get(server.received.size() - 1).contains("geetest_seccode=v9%7Cjordan"));
        // After a successful check the latest dialog contains the success icon view.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.gt3_success_iv) != null);
    }

    @Test
    public void closedCaptchaRejectsDidCancel() throws Exception {
        WebView page = launch("/get.php");
        call(page, "gtReady");
        call(page, "gtClose");
        waitFor(() -> settled[0] != null);

        // Closing the page rejects with code 999999 and message didCancel, and also dismisses the
        // dialog.
        assertEquals(Arrays.asList("reject", "999999", "didCancel"), Arrays.asList(settled));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedRequestEndsTheFlowWithoutAPage() throws Exception {
        // The get request to this path fails, so launch returns without waiting for a page to
        // load.
        WebView page = launch("/missing.php");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog first shows the overtime text from Gt3GeetestTestMsg and then closes by
        // itself; no page URL is ever loaded and the promise stays unsettled.
        waitFor(() -> dialog.findViewById(R.id.gt3_ot_tv1) != null);
        assertEquals(new Gt3GeetestTestMsg().getOvertime(), ((TextView) dialog.findViewById(R.id.gt3_ot_tv1)).getText().toString());
        waitFor(() -> !dialog.isShowing());

        assertNull(shadowOf(page).getLastLoadedUrl());
        assertNull(settled[0]);
    }

    @Test
    public void optionWithoutAKeyRejectsAtOnce() {
        WritableNativeMap option = new WritableNativeMap();
        option.putString("challenge", "ch-1");
        // An option holding only a challenge makes launch reject before it returns, with no looper
        // idling or server call involved.
        module().launch(option, promise);

        assertEquals("reject", settled[0]);
    }

    /**
     * Builds the module as the React host would: a created, started and resumed Activity is set as
     * the context's current activity, and the cast expects CaptchaPackage's first module to be
     * CaptchaModule.
     */
    private CaptchaModule module() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.setCurrentActivity(activity);
        return (CaptchaModule) new CaptchaPackage().createNativeModules(context).get(0);
    }

    /** Launches as JS does; returns the dialog's page once it is loading (or, if no page comes, at once). */
    private WebView launch(String getPath) throws Exception {
        CaptchaModule module = module();
        WritableNativeMap apis = new WritableNativeMap();
        apis.putString("gettype", CaptchaServer.ADDRESS + "/gettype.php");
        apis.putString("get", CaptchaServer.ADDRESS + getPath);
        apis.putString("ajax", CaptchaServer.ADDRESS + "/ajax.php");
        apis.putString("resPath", "127.0.0.1:18085/");
        WritableNativeMap option = new WritableNativeMap();
        option.putString("challenge", "ch-1");
        option.putString("gt", "gt-1");
        option.putString("url", CaptchaServer.ADDRESS + "/validate");
        option.putMap("serveApis", apis);
        module.launch(option, promise);
        // The dialog keeps its WebView in a private field, so reflection reads it from the dialog
        // the module has just shown.
        Field field = GT3BindDialog.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView page = (WebView) field.get(ShadowDialog.getLatestDialog());
        // Only /get.php leads to a page load. The URL is awaited and onPageFinished is called by
        // hand because Robolectric's WebView loads nothing and never reports a finished page.
        if (getPath.equals("/get.php")) {
            waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        }
        return page;
    }

    /** What the page's script does: a call on the "JSInterface" bridge. */
    private static void call(WebView page, String name, String... args) throws Exception {
        // Robolectric keeps the objects passed to addJavascriptInterface, so the bridge is looked
        // up by name and the method is found by name with one String parameter per argument.
        Object bridge = shadowOf(page).getJavascriptInterface("JSInterface");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
        // Work that the bridge call posts to the main looper runs before the test takes its next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition every 10 ms for up to 5 s, idling the main looper in between so posted
     * work and callbacks delivered there can run; once the deadline passes it fails with "timed
     * out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
