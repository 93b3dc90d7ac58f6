/*
 * Runs StaticSpartaHandler's init in Robolectric after granting permissions, mounting external
 * storage with two files and setting an Android ID, then reads getResponsed(). The result is
 * decoded from Base64 as UTF-8 JSON, and several fields are checked against the data dir, the
 * Android ID and the device ID stored under SpartaDeviceID. The checks depend on init running
 * before getResponsed. They also depend on SpartaNativeHandler.start returning Base64 of the
 * collected JSON's UTF-8 text.
 */
package com.pingan.spartasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.pingan.spartasdk.proguard.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StaticSpartaHandlerTest {
    @Test
    public void fingerprintIsWhatStartMadeOfTheCollectedFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = Environment.getExternalStorageDirectory();
        // One file goes at the storage root and one in a subfolder; the e7 check below expects
        // both of them, giving 2.
        FileUtils.writeToFile("a", external.getPath(), "one.txt");
        FileUtils.writeToFile("b", new File(external, "sub").getPath(), "two.txt");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        StaticSpartaHandler.getInstance().init(app);
        String result = StaticSpartaHandler.getInstance().getResponsed();

        // Decoding mirrors SpartaNativeHandler.start: unwrapped Base64, then UTF-8 text parsed as
        // JSON.
        JSONObject fields = new JSONObject(new String(Base64.decode(result, Base64.NO_WRAP), "UTF-8"));
        String dataDir = app.getApplicationInfo().dataDir;
        assertEquals(dataDir, fields.getString("k2"));
        assertEquals("a1b2c3", fields.getString("j5"));
        // k1 must equal the value kept under SpartaDeviceID in the data dir, so init is expected
        // to have stored it there.
        assertEquals(FileUtils.readStoredValue(dataDir + File.separator, "SpartaDeviceID"), fields.getString("k1"));
        assertEquals(36, fields.getString("k1").length());
        assertEquals(2, fields.getInt("e7"));
        assertTrue(fields.getString("h2").matches("\\d+\\*\\d+\\*\\d+"));
        assertEquals(1, fields.getInt("m6"));
    }
}
