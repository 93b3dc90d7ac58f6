/*
 * Wraps the "papush_info" SharedPreferences file in static helpers. collect must run first: until
 * then reads return null or an empty list and writes do nothing. Values are strings, several of
 * them '&'-joined id lists. The list of delivered message ids is capped at the newest hundred and
 * is read and written under the class lock.
 */
package com.pingan.papush.push.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The SDK's local records (tags, styles, message ids waiting to be reported, ...), one
 * SharedPreferences file filled from collect on.
 */
public class AppInfoUtil {

    private static final String MSG_IDS = "mpush_msg_ids";
    /** How many delivered message ids are remembered for duplicate checks. */
    private static final int MAX_MSG_IDS = 100;

    private static SharedPreferences store;

    public static void collect(Context context) {
        store = context.getApplicationContext().getSharedPreferences("papush_info", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return store == null ? null : store.getString(key, null);
    }

    public static void putString(String key, String value) {
        if (store != null) {
            // apply writes to disk in the background but updates memory at once, so a getString
            // right after it sees the new value.
            store.edit().putString(key, value).apply();
        }
    }

    public static void remove(String key) {
        if (store != null) {
            store.edit().remove(key).apply();
        }
    }

    /**
     * The keys whose value equals the given one; empty, never null.
     */
    public static List<String> getList(String value) {
        List<String> keys = new ArrayList<String>();
        if (store != null) {
            for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
                // Only an exact equals counts, so a stored non-String value never matches a String
                // argument, and a null argument matches nothing.
                if (entry.getValue() != null && entry.getValue().equals(value)) {
                    keys.add(entry.getKey());
                }
            }
        }
        return keys;
    }

    public static void clearPrefix(String prefix) {
        if (store == null) {
            return;
        }
        // A single editor collects every removal and is applied once, so all keys with the prefix
        // go in one commit.
        SharedPreferences.Editor editor = store.edit();
        for (String key : store.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static synchronized boolean containsMsgId(String msgId) {
        return msgIds().contains(msgId);
    }

    /**
     * Read, append, trim and write happen under the class lock, so two concurrent saves can't
     * overwrite each other's id.
     */
    public static synchronized void saveMsgId(String msgId) {
        List<String> ids = msgIds();
        ids.add(msgId);
        if (ids.size() > MAX_MSG_IDS) {
            // Keeps the newest MAX_MSG_IDS: with 101 ids, subList(1, 101) drops only the oldest.
            ids = ids.subList(ids.size() - MAX_MSG_IDS, ids.size());
        }
        putString(MSG_IDS, android.text.TextUtils.join("&", ids));
    }

    private static List<String> msgIds() {
        String ids = getString(MSG_IDS);
        return ids == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(ids.split("&")));
    }
}
