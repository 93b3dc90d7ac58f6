/*
 * Stores custom events and error reports in two SQLite tables and reads them back in insertion
 * order for upload, limited by a size budget. One instance per process is created lazily on the
 * application context, and every method that touches the database is synchronized on it. The read
 * methods report through out-parameters how much text they read, which rows they returned and
 * whether any rows were left; putList deletes those rows once they are delivered.
 */
package com.pingan.pad.skyeye.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SQLite store (SkyEye.db) behind DataProvider. Only events and errors are stored: nothing in
 * the SDK records sessions or pages, so those reads are empty and the session calls find nothing
 * to change but the session's events.
 */
public class ProviderManager extends SQLiteOpenHelper implements DataProvider {
    /**
     * Created once by getProvider; later calls reuse it even if SdkConfig.appContext changes.
     */
    private static ProviderManager instance;

    private ProviderManager(Context context) {
        // Schema version 1; onUpgrade does nothing, so raising the version would leave the
        // existing tables as they are.
        super(context, "SkyEye.db", null, 1);
    }

    public static synchronized DataProvider getProvider() {
        if (instance == null) {
            instance = new ProviderManager(SdkConfig.appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // session holds the userId given to addEvent and is the column getEvents and clear filter
        // on; params holds the event's map as JSON text.
        db.execSQL("CREATE TABLE app_event (_id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT,"
                + " event_id TEXT, label TEXT, time INTEGER, params TEXT)");
        db.execSQL("CREATE TABLE error_report (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER,"
                + " message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public List<SessionRecord> getSessions() {
        return new ArrayList<SessionRecord>();
    }

    @Override
    public List<ActivityInfo2> getPages(String id, long max, long[] sizeOut, boolean[] overOut) {
        // No pages are stored, so the read reports that every row fitted.
        overOut[0] = true;
        return new ArrayList<ActivityInfo2>();
    }

    @Override
    public synchronized List<EventRecord> getEvents(String id, long max, long[] sizeOut, List<String> idsOut, boolean[] overOut) {
        List<EventRecord> events = new ArrayList<EventRecord>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT _id, event_id, label, time, params FROM app_event WHERE session = ? ORDER BY _id", new String[]{id});
        try {
            // sizeOut[0] is not reset here, so the caller's running total counts against max, and
            // the check runs before each row: with max 100 and a total of 90, a 30-character row
            // is still read and the total ends at 120.
            while (sizeOut[0] < max && cursor.moveToNext()) {
                EventRecord event = new EventRecord();
                event.id = cursor.getString(1);
                event.label = cursor.getString(2);
                event.time = cursor.getLong(3);
                String params = cursor.getString(4);
                event.params = toMap(params);
                // The size is the character count of the event id, the label and the raw params
                // JSON; event_id must be non-null, since its length is taken.
                sizeOut[0] += event.id.length() + (event.label == null ? 0 : event.label.length())
                        + (params == null ? 0 : params.length());
                // The row's _id is passed out so that putList("app_event", ids) deletes exactly
                // these rows.
                idsOut.add(cursor.getString(0));
                events.add(event);
            }
            // True when the loop stopped on the last row or past it, so no row is left unread, and
            // false when max stopped it with rows remaining; an empty result gives true through
            // isAfterLast.
            overOut[0] = cursor.isLast() || cursor.isAfterLast();
        } finally {
            cursor.close();
        }
        return events;
    }

    @Override
    public synchronized List<ReportItem> getErrors(long max, boolean[] overOut) {
        List<ReportItem> errors = new ArrayList<ReportItem>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT time, message FROM error_report ORDER BY _id", null);
        try {
            // Unlike getEvents, the size total starts at 0 on each call and counts only message
            // length.
            long size = 0;
            while (size < max && cursor.moveToNext()) {
                ReportItem item = new ReportItem();
                item.type = 3;
                item.error = new ReportItem.ErrorRecord();
                item.error.time = cursor.getLong(0);
                item.error.message = cursor.getString(1);
                // message must be non-null; its length counts toward max.
                size += item.error.message.length();
                errors.add(item);
            }
            overOut[0] = cursor.isLast() || cursor.isAfterLast();
        } finally {
            cursor.close();
        }
        return errors;
    }

    @Override
    public synchronized void putList(String table, List<String> ids) {
        // Only these two table names are accepted; any other name, or a null id list, makes the
        // call do nothing.
        String column = "app_event".equals(table) ? "_id" : "error_report".equals(table) ? "message" : null;
        if (column == null || ids == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        for (String id : ids) {
            // Error rows are matched by message text, and each entry deletes only the oldest row
            // with that text: ids ["x","x"] remove the two oldest "x" rows.
            db.delete(table, "_id".equals(column) ? column + " = ?"
                    : "_id = (SELECT MIN(_id) FROM error_report WHERE message = ?)", new String[]{id});
        }
    }

    @Override
    public void discard(String id) {
    }

    @Override
    public void archive(String id) {
    }

    @Override
    public void remove(String id) {
    }

    /**
     * Deletes the session's events.
     */
    @Override
    public synchronized void clear(String id) {
        // Removes every event stored under that session value, whether delivered or not.
        getWritableDatabase().delete("app_event", "session = ?", new String[]{id});
    }

    @Override
    public synchronized void addEvent(String userId, String id, String label, long time, Map<String, Object> data) {
        ContentValues values = new ContentValues();
        values.put("session", userId);
        values.put("event_id", id);
        values.put("label", label);
        values.put("time", time);
        // The map is stored as JSON text; toMap turns it back into a map when the event is read.
        values.put("params", data == null ? null : new JSONObject(data).toString());
        // insert reports a failure by returning -1 instead of throwing, and that result is ignored
        // here.
        getWritableDatabase().insert("app_event", null, values);
    }

    @Override
    public synchronized void addThrowable(long time, String message) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("message", message);
        getWritableDatabase().insert("error_report", null, values);
    }

    private static Map<String, Object> toMap(String json) {
        if (json == null) {
            // Null JSON gives null params, which MsgPackWriter writes as nil.
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = object.get(key);
                // Numbers and booleans keep their JSON type; everything else, including nested
                // objects, arrays and JSON null, becomes text through String.valueOf, so a JSON
                // null becomes "null".
                map.put(key, value instanceof Number || value instanceof Boolean ? value : String.valueOf(value));
            }
        } catch (Throwable t) {
            // A parse failure keeps the keys copied before it, possibly none, and returns that map
            // rather than null.
            Logger.logThrowable(t);
        }
        return map;
    }
}
