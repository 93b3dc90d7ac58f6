/*
 * Gives each test a running TrackingServer and an SDK reset by startFresh. stopAll then stops the
 * server, clears the init flag, switches debug off and restores the crash handler. Subclasses call
 * initSdk to bring the SDK up and await to pump the main looper until an asynchronous condition
 * holds. They call rows or eventIds to read back what the SDK stored in palog.db.
 */
package com.pingan.datalib;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pingan.datalib.customlog.TraceLog;
import com.pingan.datalib.database.db.BaseDaoFactory;
import com.pingan.datalib.sphandler.FastSharedPreferences;
import com.pingan.datalib.util.Constant;
import com.pingan.datalib.util.LocationUtils;
import com.pingan.datalib.util.SharepreferencedUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.TrackingServer;

/**
 * Shared set-up of the tracking SDK tests: the local tracking server, and the SDK's process-wide
 * state (statics, the database the factory holds, the cached stores) put back to a fresh start,
 * since Robolectric runs every test in the same class loader with a new application.
 */
public abstract class DatalibTestSupport {
    /**
     * One server per test instance, started in startFresh and stopped in stopAll.
     */
    protected final TrackingServer server = new TrackingServer();
    protected Application app;
    /**
     * Saved so that stopAll can put back the handler that was set before the test, whatever the
     * SDK or the test installs meanwhile.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void startFresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        server.start();
        // These statics survive from one test to the next, so the flags, retry counters and id
        // maps are reset to false, zero and empty maps.
        Constant.context = app;
        Constant.isSDKInit = false;
        Constant.isUploading = false;
        Constant.REQUEST_RETRY_TIMES = 0;
        Constant.FIRST_REQUEST_FAILED = 0;
        Constant.mapPageId = new HashMap();
        Constant.mapEventId = new HashMap();
        TrackInitial.activityCount = 0;
        // The databases directory may not exist yet for a fresh application, and
        // openOrCreateDatabase below needs it.
        app.getDatabasePath("palog.db").getParentFile().mkdirs();
        // The factory singleton keeps its connection in a private field that still points at the
        // previous test's database. Reflection closes that connection and sets one opened on this
        // test's path.
        Field db = BaseDaoFactory.class.getDeclaredField("mSQLiteDatabase");
        db.setAccessible(true);
        SQLiteDatabase previous = (SQLiteDatabase) db.get(BaseDaoFactory.getInstance());
        if (previous.isOpen()) {
            previous.close();
        }
        db.set(BaseDaoFactory.getInstance(), SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("palog.db"), null));
        Field location = LocationUtils.class.getDeclaredField("uniqueInstance");
        location.setAccessible(true);
        // Clearing the static instance field makes the next use of LocationUtils build a new
        // instance for this application.
        location.set(null, null);
        FastSharedPreferences.init(app);
        // The three stores are emptied with commit() so no cached rows, counts or common
        // parameters carry over.
        for (String name : new String[]{"log_content_basic", "log_count", "commons_param"}) {
            FastSharedPreferences.get(name).edit().clear().commit();
        }
        // SharepreferencedUtil holds its own references to two of the stores, so they are pointed
        // at the instances just cleared.
        SharepreferencedUtil.sp_content = FastSharedPreferences.get("log_content_basic");
        SharepreferencedUtil.sp_count = FastSharedPreferences.get("log_count");
    }

    @After
    public void stopAll() {
        server.stop();
        Constant.isSDKInit = false;
        // Switches debug off and selects the production environment, undoing tests that switch to
        // dev.
        TraceLog.isdebug(false, TraceLog.ENV_TYPE_PRO);
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /** TrackPoint.init, as the app's NativeUtils.setSDKInit calls it, until the pulled config is in. */
    protected void initSdk() throws Exception {
        // Passes a null callback. The wait ends once exactly one config request has reached the
        // server and $10025 is stored.
        TrackPoint.init(app, null);
        await(() -> server.configRequests.size() == 1 && eventIds().contains("$10025"));
    }

    /** Runs the main looper until the condition holds (replies reach the SDK on the main thread). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 25 ms, about five seconds. Each round also idles the main looper
        // so that work posted there by background replies runs.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails with a message instead of passing
        // silently.
        assertTrue("condition not reached", condition.call());
    }

    /** The rows of palog.db, oldest first. */
    protected List<JsonObject> rows() {
        List<JsonObject> rows = new ArrayList<>();
        // Opens a separate read-only connection to the same file, so rows are read without going
        // through the SDK.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("palog.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT * FROM tb_dataCollect ORDER BY ts", null)) {
            while (c.moveToNext()) {
                JsonObject row = new JsonObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every column is read as a string, and a NULL column becomes a JSON null,
                    // which callers can test with isJsonNull.
                    row.addProperty(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    protected List<String> eventIds() {
        List<String> ids = new ArrayList<>();
        for (JsonObject row : rows()) {
            ids.add(row.get("eventID").getAsString());
        }
        return ids;
    }

    protected static JsonObject json(String text) {
        // Throws if the text is not a JSON object.
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
