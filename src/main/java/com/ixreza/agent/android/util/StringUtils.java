/*
 * Static helpers used across the agent for strings, numbers, versions, MD5 ids, JSON through the
 * shared GsonHelper, and small Android tasks. The class keeps no state. Many read helpers turn
 * null or bad input into "", 0 or null instead of throwing. toUniqueId, compareVersion given null,
 * and the file and properties helpers let exceptions through.
 */
package com.ixreza.agent.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.ixreza.activity.ActivityTracker;
import com.ixreza.core.AgentConfig;
import com.ixreza.device.DeviceState;
import com.ixreza.device.NetworkState;
import com.ixreza.logging.LogManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.regex.Pattern;

/**
 * String, JSON and small Android helpers shared by the agent.
 */
public final class StringUtils {
    /** Joins the user actions of one action-chain entry; holds no ';', '@' or regex character. */
    public static final String SEPARATOR = "#~#";
    /**
     * split and replaceAll take a regular expression, so code that splits on SEPARATOR uses this
     * quoted form.
     */
    public static final String SEPARATOR_REGEX = Pattern.quote(SEPARATOR);

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The value for the key, or "" when there is none. */
    public static String getString(Map<String, String> map, String key) {
        String value = map == null ? null : map.get(key);
        return value == null ? "" : value;
    }

    public static String getMapValue(Map<String, String> map, String key) {
        return map == null ? null : map.get(key);
    }

    /** 0 for null or text that is not an integer. */
    public static int toInt(String s) {
        try {
            // trim lets " 42 " parse as 42; null throws inside the try and so also gives 0, as
            // does an overflowing value such as "3000000000".
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(double d) {
        return (long) d;
    }

    /** Compares dotted versions part by part as numbers: -1, 0 or 1; a missing part counts as 0. */
    public static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // The loop runs to the longer length. "1.2" against "1.2.0" compares 1=1, 2=2 and 0=0 and
        // returns 0. "1.10" against "1.9" returns 1 because 10 > 9 as numbers. A non-numeric part
        // such as "beta" counts as 0.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? toInt(pa[i]) : 0;
            int vb = i < pb.length ? toInt(pb[i]) : 0;
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    /** Lower-case hex MD5 of the UTF-8 bytes, 32 characters. */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x pads with leading zeros, so a digest
            // that starts with a zero byte still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /** The hex text as a non-negative number (its low 63 bits). */
    public static long toUniqueId(String hex) {
        // longValue keeps the low 64 bits and the mask clears the sign bit, so "ffffffffffffffff"
        // gives 9223372036854775807; text that is not hex throws NumberFormatException.
        return new BigInteger(hex, 16).longValue() & Long.MAX_VALUE;
    }

    /** Copies the queue in order; with drain the queue is emptied. */
    public static <T> List<T> toList(Queue<T> queue, boolean drain) {
        // The copy follows the queue's iteration order; after the clear, the caller alone holds
        // the returned items.
        List<T> list = new ArrayList<T>(queue);
        if (drain) {
            queue.clear();
        }
        return list;
    }

    public static String stackTraceToString(StackTraceElement[] elements) {
        StringBuilder builder = new StringBuilder();
        if (elements != null) {
            for (StackTraceElement element : elements) {
                builder.append("at ").append(element).append("\r\n");
            }
        }
        return builder.toString();
    }

    /** The last path part of a stream address without its query, e.g. "rtmp://h/app/s1?t=1" gives "s1". */
    public static String parseStreamName(String stream) {
        if (isEmpty(stream)) {
            return "";
        }
        // Cutting at the first '?' before looking for the last '/' keeps slashes in the query from
        // changing the name; with no '/', all of the text before '?' is returned.
        String name = stream.split("\\?")[0];
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static String parseLiveId(String url) {
        return parseStreamName(url);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // ---- JSON (Gson) ----

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // Parse errors and type mismatches are logged with the target type's name and return
            // null, so callers must check for null.
            return GsonHelper.getInstance().fromJson(json, type);
        } catch (Exception e) {
            LogManager.getLogger().error("fromJson " + type.getSimpleName(), e);
            return null;
        }
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        return fromJson(new String(json, StandardCharsets.UTF_8), type);
    }

    public static String toJson(Object object) {
        GsonHelper.getInstance();
        return GsonHelper.toJson(object);
    }

    public static byte[] objectToBytes(Object object) {
        return toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    /** Indented JSON; text that is not JSON comes back unchanged. */
    public static String formatJson(String json) {
        try {
            return new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json));
        } catch (Exception e) {
            return json;
        }
    }

    // ---- Android ----

    public static boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted instead of throwing.
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getExternalStoragePath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The result is null when storage is not mounted, so callers must check it before
            // building paths.
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean getBooleanProperty(Properties properties, String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" read
        // as false rather than as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static String getProperty(Properties properties, String key, String defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : value.trim();
    }

    public static String getSystemProperty(String key, String defaultValue) {
        return ActivityTracker.getSystemProperty(key, defaultValue);
    }

    /** Shows the text as a toast on the main thread. */
    public static void showToast(final String text) {
        LogManager.getLogger().info(text);
        // Without a context from DataSender, the text is only logged.
        final Context context = DataSender.getContext();
        if (context == null) {
            return;
        }
        // Toasts need a looper thread, so the toast is posted to the main looper, which lets this
        // method be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Agent diagnostics: logged, and shown as a toast in debug mode. */
    public static void showMessage(String text) {
        // debugEnabled is read on every call, so switching debug on takes effect for the next
        // message.
        if (AgentConfig.getInstance().debugEnabled.get()) {
            showToast(text);
        } else {
            LogManager.getLogger().info(text);
        }
    }

    public static void printInfo(String text) {
        showMessage(text);
    }

    public static void writeFile(Context context, String name, String text) throws Exception {
        // MODE_PRIVATE replaces any existing file of that name in the app's private directory.
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public static void deleteFile(Context context, String name) {
        context.deleteFile(name);
    }

    /** The last lines of this process's logcat, or "" when it cannot be read. */
    public static String readLogcat(int lines) {
        StringBuilder builder = new StringBuilder();
        Process process = null;
        try {
            // -d dumps the current buffer and exits instead of following it, so readLine reaches
            // the end; -t keeps only the last given number of lines.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", String.valueOf(lines)});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append('\n');
                }
            } finally {
                reader.close();
                // Closing the error stream as well releases both pipes, and destroy in the outer
                // finally ends the process even when reading failed.
                process.getErrorStream().close();
            }
        } catch (Exception e) {
            // Any failure, such as logcat not being runnable, gives "" rather than partial output.
            return "";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return builder.toString();
    }

    /** The current device-state and network-state ids, as events carry them in "sin". */
    public static String[] getStateIndex() {
        // The order is fixed: the device state id first, then the network state id.
        return new String[]{DeviceState.stateId, NetworkState.stateId};
    }
}
