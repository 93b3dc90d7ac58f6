// Stand-in for the Sparta SDK's native library (JNI, not to be had): start() encodes the collected
// JSON as Base64 of its UTF-8 text; getFileNums counts the files under a folder.
package com.pingan.spartasdk;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class SpartaNativeHandler {

    public static String start(Context context, JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String test(Context context) {
        return start(context, new JSONObject());
    }

    public static byte[] testjni(Context context, int type, byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static int getFileNums(String path, boolean recursive) {
        File[] files = new File(path).listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                count += file.isDirectory() ? (recursive ? getFileNums(file.getPath(), true) : 0) : 1;
            }
        }
        return count;
    }
}
