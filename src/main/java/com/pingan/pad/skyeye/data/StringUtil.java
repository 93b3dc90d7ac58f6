package com.pingan.pad.skyeye.data;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StringUtil {
    public static String logTag = "SkyEyeLog";
    /**
     * Set by init when more than a day has passed since the stored session start.
     */
    public static boolean overOneDay = false;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Runs the task on the SDK's background thread.
     */
    public static void execute(Runnable task) {
        executor.execute(task);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Trims an id, label or page name; null stays null.
     */
    public static String sanitize(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * The trimmed text of an asset file, or null when the app ships none under that name.
     */
    public static String readConfigFile(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8").trim();
        } catch (Throwable t) {
            return null;
        } finally {
            IoUtil.closeQuietly(in);
        }
    }
}
