/*
 * Checks that a WebView set up through the agent reports page timing, script errors and failed
 * resource loads as h5, jserror and network events. The test swaps the view's provider for a proxy
 * that records each added JavaScript interface and forwards every call to the real provider, so it
 * can get the bridge object the agent adds. It then acts as the page would: progress triggers
 * script injection, the bridge receives an error, page finish asks the page for its data, and the
 * test answers that request through the evaluate callback. The order matters, since the data
 * answer only exists after webViewPageFinished has evaluated the getData script.
 */
package com.ixreza.agent.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;
import com.ixreza.agent.android.webview.JS;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewInstrumentationTest {
    private static final String PAGE = "http://127.0.0.1:18086/page.html";
    @Rule
    public final AgentRun run = new AgentRun();

    @Before
    public void setUp() throws Exception {
        run.start();
    }


    /**
     * Builds a fixed GET request for a sub-resource, with no redirect or gesture and one Accept
     * header, enough for the HTTP error hook to read its URL.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "*/*"); }
        };
    }

    @Test
    public void pageGoesUpAsH5JsErrorAndWebViewNetworkEvents() throws Exception {
        // As WebContentActivity sets up its page.
        WebView webView = new WebView(Robolectric.setupActivity(Activity.class));
        webView.loadUrl(PAGE);
        // The bridge is added on the view's provider, as on a device; this one records it.
        final Object provider = ReflectionHelpers.getField(webView, "mProvider");
        final Map<String, Object> added = new HashMap<>();
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("addJavascriptInterface")) {
                            // In addJavascriptInterface the object comes first and the name
                            // second, so the map goes from name to object.
                            added.put((String) args[1], args[0]);
                        }
                        return method.invoke(provider, args);
                    }
                }));
        WebViewClient client = new WebViewClient();
        // The client must reach the view as passed in, which assertSame checks against what the
        // shadow holds.
        WebViewInstrumentation.setsetWebViewClient(webView, client);
        ShadowWebView shadow = shadowOf(webView);
        assertSame(client, shadow.getWebViewClient());
        // The bridge is looked up under the name the agent gave it; if the agent never added it,
        // this is null and the later sendJsError call fails.
        IxreZaJavaScriptBridge bridge = (IxreZaJavaScriptBridge) added.get("ixrezaJsBridge");

        // Progress 60 is what makes the agent evaluate its script, checked against JS.getJs for
        // this page.
        shadow.getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals("javascript:" + JS.getJs(PAGE), shadow.getLastEvaluatedJavascript());
        // The page's script reports an error through the bridge, and answers getData at finish.
        bridge.sendJsError("{\"u\":\"" + PAGE + "\",\"m\":\"x is not defined\",\"l\":3}");
        WebViewInstrumentation.webViewPageFinished(webView, PAGE);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("_ky_runtime.getData('" + PAGE + "')"));
        // The callback gets the data as a quoted JSON string, the form evaluateJavascript hands
        // back, so the agent must unquote it before parsing.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"lt\":420,\"fp\":90,\"dr\":300,"
                + "\"wr\":[{\"u\":\"http://127.0.0.1:18086/app.js\",\"t\":\"script\",\"st\":1000,\"d\":2000,\"s\":512}]}"));
        // A 404 for the image must come out as a network event flagged as coming from the WebView.
        WebViewInstrumentation.onReceivedHttpError(webView, request("http://127.0.0.1:18086/missing.png"),
                new WebResourceResponse("image/png", "utf-8", 404, "Not Found", Collections.<String, String>emptyMap(), null));

        run.upload();
        JSONObject h5 = run.values("h5").get(0);
        assertEquals(PAGE, h5.getString("u"));
        assertEquals(420, h5.getInt("lt"));
        // Element 1 of the uploaded wr holds the app.js resource, and its first field is the URL.
        assertEquals("http://127.0.0.1:18086/app.js", h5.getJSONArray("wr").getJSONArray(1).getString(0));
        assertEquals("x is not defined", run.values("jserror").get(0).getString("m"));
        JSONObject network = run.values("network").get(0);
        assertEquals("http://127.0.0.1:18086/missing.png", network.getString("ru"));
        assertEquals(404, network.getInt("ei"));
        assertTrue(network.getBoolean("iw"));
    }
}
