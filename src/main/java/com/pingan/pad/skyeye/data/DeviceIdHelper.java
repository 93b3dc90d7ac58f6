package com.pingan.pad.skyeye.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

/**
 * SDK helper for reading and storing the device ID (tdid) and related
 * values in preferences and in files under the OBB directory.
 */
public class DeviceIdHelper {

    // Loose match: a digit followed by 24 to 32 hex characters
    private static final Pattern looseIdPattern = Pattern.compile("[0-9][0-9a-f]{24,32}");
    // Strict match: a digit followed by exactly 32 hex characters
    private static final Pattern strictIdPattern = Pattern.compile("[0-9][0-9a-f]{32}");

    /**
     * Read the device ID stored under "tdid", if it matches the ID format.
     */
    public static String getDeviceId(Context context, String prefKey) {
        String tdid = null;
        try {
            String tdidFromPrefs = readSettingWithFallback(context, "tdid", prefKey);
            // A single-entry list, scanned with the same loops as in getOrCreateDeviceId.
            String[] checked = new String[]{tdidFromPrefs};
            for (int i = 0; i < 1; i++) {
                String item = checked[i];
                if (!SdkUtils.isEmpty(item) && strictIdPattern.matcher(item).matches()) {
                    tdid = item;
                    break;
                }
            }
            
            // The loose fallback runs only when Math.random() is below 0.99, so about one call in
            // a hundred returns null for a value that matches only loosely. Loose means 25 to 33
            // characters in total, strict exactly 33. Both require lowercase hex and a
            // whole-string match.
            if (SdkUtils.isEmpty(tdid) && !SdkUtils.isEmpty(tdidFromPrefs) && Math.random() < 0.99F) {
                for (int i = 0; i < 1; i++) {
                    String item = checked[i];
                    if (!SdkUtils.isEmpty(item) && looseIdPattern.matcher(item).matches()) {
                        tdid = item;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
        return tdid;
    }

    /**
     * Pick the device ID from preferences or the OBB file and write it back
     * to whichever of the two does not hold it yet.
     */
    public static String getOrCreateDeviceId(Context context, String obbPrefix, String prefKey) {
        String tdid = null;
        try {
            boolean secure = SdkUtils.useExternalStorage();
            // Preferences come before the OBB file, and the two empty entries never match.
            String tdidFromPrefs = readSettingWithFallback(context, "SkyEye_tdid", prefKey);
            String tdidFromObb = readStoredId(context, obbPrefix, secure);
            String[] checked = new String[]{tdidFromPrefs, tdidFromObb, "", ""};
            for (int i = 0; i < 4; i++) {
                String item = checked[i];
                if (!SdkUtils.isEmpty(item) && strictIdPattern.matcher(item).matches()) {
                    tdid = item;
                    break;
                }
            }
            
            // Loose matching is tried only when preferences hold a value. A loose ID found only in
            // the OBB file is therefore not accepted while preferences are empty.
            if (SdkUtils.isEmpty(tdid) && !SdkUtils.isEmpty(tdidFromPrefs) && Math.random() < 0.99F) {
                for (int i = 0; i < 4; i++) {
                    String item = checked[i];
                    if (!SdkUtils.isEmpty(item) && looseIdPattern.matcher(item).matches()) {
                        tdid = item;
                        break;
                    }
                }
            }
            
            // Nothing is generated here: with no matching value the result is null and neither
            // store is written.
            if (!SdkUtils.isEmpty(tdid)) {
                // Each store is rewritten only when it differs, e.g. an ID from the OBB file is
                // copied into empty preferences.
                if (!tdid.equals(tdidFromPrefs)) {
                    storeSetting(context, "SkyEye_tdid", prefKey, tdid);
                }
                if (!tdid.equals(tdidFromObb)) {
                    writeStoredId(context, obbPrefix, tdid, secure);
                }
            }
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
        return tdid;
    }

    /**
     * Get device model, falling back to the OBB model file.
     */
    public static String getDeviceModel(Context context) {
        String model = SdkSettings.getModelKey();
        if (SdkUtils.isEmpty(model)) {
            model = readModelFile(context);
        }
        return model;
    }

    /**
     * Read the model file from the OBB directory.
     */
    public static String readModelFile(Context context) {
        String data = null;
        try {
            // Below API 11 no file is read and an empty string is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The leading dot makes the file hidden in directory listings.
                String fileName = '.' + SdkUtils.sanitize("model");
                File file = new File(context.getObbDir().getAbsolutePath(), fileName);
                data = readFileText(file);
            } else {
                data = "";
            }
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
        return data;
    }

    /**
     * Get first install time, falling back to the OBB install time file.
     */
    public static String getInstallTimeOrFile(Context context) {
        String time = SdkSettings.getFirstInstallTime();
        if (SdkUtils.isEmpty(time)) {
            time = readFirstInstallFile(context);
        }
        return time;
    }

    /**
     * Store the device model and first install time in settings and OBB files.
     */
    public static void persistIds(Context context) {
        String model = DeviceInfo.getModel();
        // Concatenation turns the install time into text before sanitizing.
        String time = "" + AppInfo.getInstance().getFirstInstallTime(SdkContext.appContext);

        String sanitizedModel = SdkUtils.sanitize(model);
        String sanitizedTime = SdkUtils.sanitize(time);

        // Settings are written before the files, so a failed file write still leaves the settings
        // set.
        SdkSettings.setModelKey(sanitizedModel);
        SdkSettings.setFirstInstallTime(sanitizedTime);
        writeModelAndInstallFiles(context, sanitizedModel, sanitizedTime);
    }

    /**
     * Save the device ID to preferences and to the OBB file.
     */
    public static void saveTdid(Context context, String obbPrefix, String prefKey, String tdid) {
        try {
            storeSetting(context, "SkyEye_tdid", prefKey, tdid);
            writeStoredId(context, obbPrefix, tdid, SdkUtils.useExternalStorage());
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
    }

    /**
     * Read stored ID from a file in the OBB directory.
     */
    public static String readStoredId(Context context, String obbPrefix, boolean useExternal) {
        String data = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                String fileName = useExternal ? obbPrefix : obbPrefix + getObbSuffix(context); // getObbSuffix returns ""
                File file = new File(context.getObbDir().getAbsolutePath(), fileName);
                data = readFileText(file);
            } else {
                data = "";
            }
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
        return data;
    }

    /**
     * Write an ID to a file in the OBB directory.
     */
    public static void writeStoredId(Context context, String obbPrefix, String value, boolean useExternal) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                String fileName = useExternal ? obbPrefix : obbPrefix + getObbSuffix(context);
                File file = new File(context.getObbDir().getAbsolutePath(), fileName);
                writeFileText(file, value);
            }
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
    }

    /**
     * Read first install time from the OBB directory.
     */
    public static String readFirstInstallFile(Context context) {
        String data = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                String fileName = '.' + SdkUtils.sanitize("firstInstallTime");
                File file = new File(context.getObbDir().getAbsolutePath(), fileName);
                data = readFileText(file);
            } else {
                data = "";
            }
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
        return data;
    }

    /**
     * Read up to 128 bytes of a file as a string.
     */
    private static String readFileText(File file) {
        FileInputStream fis = null;
        String result = "";
        try {
            if (file.exists() && file.canRead()) {
                fis = new FileInputStream(file);
                byte[] buf = new byte[128];
                // A single read of at most 128 bytes, so longer content is cut. An empty file
                // makes read return -1, the String constructor throws, and "" is returned. Bytes
                // decode with the platform default charset.
                int len = fis.read(buf);
                result = new String(buf, 0, len);
                return result;
            }
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return result;
    }

    /**
     * Write a string to a file, replacing its content.
     */
    private static void writeFileText(File file, String text) {
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates the file first, so a null text leaves it empty.
            fos = new FileOutputStream(file);
            fos.write(text.getBytes());
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Check if device has TDID support; always false.
     */
    public static boolean hasTdidSupport(Context context, String obbPrefix, String prefKey) {
        return false;
    }

    /**
     * Write model and install time to OBB files.
     */
    public static void writeModelAndInstallFiles(Context context, String model, String installTime) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                String modelFile = '.' + SdkUtils.sanitize("model");
                String timeFile = '.' + SdkUtils.sanitize("firstInstallTime");
                // Each write catches its own errors, so a failed model file still lets the install
                // time file be written.
                File file1 = new File(context.getObbDir().getAbsolutePath(), modelFile);
                writeFileText(file1, model);
                File file2 = new File(context.getObbDir().getAbsolutePath(), timeFile);
                writeFileText(file2, installTime);
            }
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
    }

    /**
     * Store a value under a fixed key in the SkyEye_tdid preferences.
     */
    public static void resetTdid(Context context, String value) {
        try {
            PrefStore.putString(context, "SkyEye_tdid", "LnB7dw==", value);
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
    }

    /**
     * Read Turing device ID from preferences
     */
    public static String readTdidSetting(Context context, String prefKey) {
        String value = null;
        try {
            value = PrefStore.getString(context, "SkyEye_tdid", prefKey, "");
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
        return value;
    }

    /**
     * Save Turing TDID to preferences
     */
    public static void saveTdidSetting(Context context, String key, String value) {
        try {
            // Errors here are logged but not rethrown.
            PrefStore.putString(context, "SkyEye_tdid", key, value);
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
    }

    /**
     * Save a key-value pair to SharedPreferences
     */
    public static void storeSetting(Context context, String section, String key, String value) {
        try {
            PrefStore.putString(context, section, key, value);
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
    }

    /**
     * Read a value from the given preferences section, falling back to the
     * value stored under the key alone.
     */
    public static String readSettingWithFallback(Context context, String section, String key) {
        String value = null;
        try {
            // An empty value in the section counts as missing and falls back to the default
            // preferences under the same key.
            value = PrefStore.getString(context, section, key, null);
            if (SdkUtils.isEmpty(value)) {
                value = PrefStore.getDefaultString(context, key, null);
            }
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        }
        return value;
    }

    /**
     * Query the description of an external image whose display name is the
     * given name, with or without ".jpg".
     */
    public static String queryImageDescription(Context context, String fileName) {
        // Any exception is logged and leaves the result null.
        String result = null;
        Cursor cursor = null;
        try {
            // Without the storage permission the query is skipped and null is returned.
            if (SdkUtils.hasPermission(context, TextCodec.convert(SdkConstants.STORAGE_KEY))) {
                String[] projection = new String[]{"_id", "description", "_display_name", "date_modified"};
                // Rows sort by date_modified ascending, so the least recently modified match is
                // read.
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        "_display_name=? or _display_name=?",
                        new String[]{fileName, fileName + ".jpg"},
                        "date_modified"
                );
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex("description"));
                    return result;
                }
            }
            if (cursor == null) return null; 
        } catch (Throwable t) {
            SdkLog.logThrowable(t);
        } finally {
            // Runs after the early return too, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static String getObbSuffix(Context context) { return ""; }
}
