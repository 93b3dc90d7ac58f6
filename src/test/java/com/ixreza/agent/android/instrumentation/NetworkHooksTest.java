/*
 * Checks that the agent's network and method hooks record what they wrap, using the local test
 * server at A and the AgentRun rule, which starts the agent, uploads and exposes the uploaded
 * values by type. Each test makes real calls through the instrumentation entry points (OkHttp 3,
 * OkHttp 2, Retrofit, URL connections, SQLite, JSON) and then asserts on the uploaded network or
 * interact events, or on the URLs the collector kept. setUp must start the server and the agent
 * before any call, and it clears the collected URLs so earlier tests do not leak into the URL list
 * assertion.
 */
package com.ixreza.agent.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.SystemClock;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.comm.data.MethodInfoBean;
import com.ixreza.agent.android.harvest.TracedActivity;
import com.ixreza.core.AgentContext;
import com.ixreza.urlcollect.HttpReqCollector;
import com.squareup.okhttp.OkUrlFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.HttpTestServer;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class NetworkHooksTest {
    private static final String A = HttpTestServer.ADDRESS;
    private final HttpTestServer server = new HttpTestServer();
    @Rule
    public final AgentRun run = new AgentRun();

    interface Api {
        @GET("retrofit")
        Call<ResponseBody> get();
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        run.start();
        HttpReqCollector.getInstance().clearUrls();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void okHttp3ClientCallGoesUpAsANetworkEvent() throws Exception {
        // init returns a client carrying the agent's hooks; the test server answers "ok " plus the
        // request path, which the body assertion checks.
        OkHttpClient client = OkHttp3Instrumentation.init();
        assertEquals("ok /ok3", client.newCall(new Request.Builder().url(A + "/ok3").build()).execute().body().string());

        // Nothing is in run.values until upload has run, so the network assertions below must come
        // after it.
        run.upload();
        JSONObject network = run.values("network").get(0);
        assertEquals(A + "/ok3", network.getString("ru"));
        assertEquals(200, network.getInt("ei"));
        // The peer is the loopback server at port 18086, so ti6 and tp are fixed for this test.
        assertEquals("127.0.0.1", network.getString("ti6"));
        assertEquals(18086, network.getInt("tp"));
        assertEquals("text/plain", network.getString("mt"));
    }

    /**
     * On Android 12 the app's own listener hears the whole call through the agent's, and the
     * download time covers a body that comes 300 ms after the headers.
     */
    @Test
    public void okHttp3AppListenerHearsTheCallAndTheDownloadTimeCoversTheBody() throws Exception {
        // The listener chaining below is checked with the reported release set to 12.
        ShadowBuild.setVersionRelease("12");
        final List<String> heard = new ArrayList<>();
        // builderInit takes the app's own builder with its listener already set, so the agent must
        // pass each event on to it for heard to fill.
        OkHttpClient client = OkHttp3Instrumentation.builderInit(new OkHttpClient.Builder().eventListener(new EventListener() {
            @Override
            public void callStart(okhttp3.Call call) {
                heard.add("callStart");
            }

            @Override
            public void responseBodyEnd(okhttp3.Call call, long byteCount) {
                heard.add("responseBodyEnd " + byteCount);
            }

            @Override
            public void callEnd(okhttp3.Call call) {
                heard.add("callEnd");
            }
        }));
        // Binding to port 0 picks a free port, and a backlog of 1 is enough for the single call.
        try (final ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket socket = slow.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads request lines until the blank line that ends the headers, so the reply
                    // only goes out after the whole request has arrived.
                    while (!in.readLine().isEmpty()) {
                    }
                    // The headers promise 4 bytes and are flushed at once, so the client has the
                    // response headers 300 ms before the body.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\n".getBytes("UTF-8"));
                    socket.getOutputStream().flush();
                    Thread.sleep(300);
                    socket.getOutputStream().write("slow".getBytes("UTF-8"));
                } catch (Exception ignored) {
                }
            }).start();
            String url = "http://127.0.0.1:" + slow.getLocalPort() + "/slow";
            assertEquals("slow", client.newCall(new Request.Builder().url(url).build()).execute().body().string());
        }
        // The app listener must hear the events in call order, and responseBodyEnd must report the
        // 4 body bytes.
        assertEquals(Arrays.asList("callStart", "responseBodyEnd 4", "callEnd"), heard);

        run.upload();
        // Read as microseconds, as the hook timings in the dispatch test are, the 300 ms wait is
        // 300000, and the 250000 bound allows for timer slack while still failing if the time
        // stopped at the headers.
        assertTrue(run.values("network").get(0).toString(), run.values("network").get(0).getInt("dti") >= 250000);
    }

    @Test
    public void urlHooksKeepEachRequestsAddressForTheSocketRecords() throws Exception {
        // One OkHttp 2 client serves both the newCall hook and the OkUrlFactory hook.
        com.squareup.okhttp.OkHttpClient ok2 = new com.squareup.okhttp.OkHttpClient();
        OkHttpInstrumentation.newCall(ok2, new com.squareup.okhttp.Request.Builder().url(A + "/ok2").build()).execute();
        OkHttpInstrumentation.newCall3(new OkHttpClient(), new Request.Builder().url(A + "/ok3call").build()).execute();
        OkHttpInstrumentation.execute(new Retrofit.Builder().baseUrl(A + "/").build().create(Api.class).get());
        OkHttpInstrumentation.open(new OkUrlFactory(ok2), new URL(A + "/factory")).getResponseCode();
        ((HttpURLConnection) HttpInstrumentation.openConnection(new URL(A + "/conn").openConnection())).getResponseCode();

        // The server records paths in arrival order, so each hooked call must have reached it in
        // the order made.
        List<String> paths = Arrays.asList("/ok2", "/ok3call", "/retrofit", "/factory", "/conn");
        assertEquals(paths, server.paths);
        List<String> urls = new ArrayList<>();
        for (String path : paths) {
            urls.add(A + path);
        }
        // The collector must keep the full URL of every request, in the same order, for the five
        // hooks.
        assertEquals(urls, HttpReqCollector.getInstance().getUrls());
    }

    @Test
    public void aSlowQueryOnAPageGoesUpInItsInteractEventAndJsonWritingIsTimed() throws Exception {
        // The hooked toString must return the same text as the plain JSONObject.
        assertEquals("{\"v\":\"a\"}", JSONObjectInstrumentation.toString(new org.json.JSONObject().put("v", "a")));
        List<MethodInfoBean> spans = AgentContext.getInstance().getInteractCollector().collect(null).mMethodInfo;
        // The JSON write is recorded as the newest method span, so the last entry's name is
        // checked.
        assertTrue(spans.get(spans.size() - 1).mName.endsWith("/JSONObject/toString"));
        ActivityController<TracedActivity> page = Robolectric.buildActivity(TracedActivity.class).setup();
        // sync runs after setup so the page is active before the query is made.
        run.sync();
        // A null path gives an in-memory database, so nothing is left on disk.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE t (v TEXT)");
        // The factory sleeps 20 ms before building each cursor, which makes the query slow enough
        // to be kept for the page.
        SQLiteDatabase.CursorFactory slow = new SQLiteDatabase.CursorFactory() {
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
                SystemClock.sleep(20);
                return new SQLiteCursor(driver, table, query);
            }
        };
        SQLiteInstrumentation.queryWithFactory(db, slow, false, "t", null, null, null, null, null, null, null).close();
        db.close();
        // Pausing and stopping the page ends it, and upload follows so its interact event is among
        // the values; destroy comes only after.
        page.pause().stop();
        run.upload();
        page.destroy();

        JSONArray methods = run.values("interact").get(0).getJSONArray("mi");
        List<String> names = new ArrayList<>();
        // The loop starts at 1, so entry 0 of mi is left out of the names; each entry is an array
        // whose first element is the method name.
        for (int i = 1; i < methods.length(); i++) {
            names.add(methods.getJSONArray(i).getString(0));
        }
        assertTrue(names.toString(), names.contains("TracedActivity/SQLiteDatabase/queryWithFactory"));
    }
}
