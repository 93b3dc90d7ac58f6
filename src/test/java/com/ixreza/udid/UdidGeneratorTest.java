/*
 * Checks which device id the agent puts into its upload key and returns from IxreZa.getIxreZaId.
 * By default the id is a name-based UUID of the ANDROID_ID setting. On the manufacturer the second
 * test sets, it is the OAID that a bound device-id service returns. Both tests start the agent,
 * force one upload and read the query of the newest request the local collector got on /upload,
 * which has the form key=<token>_<id>.
 */
package com.ixreza.udid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.provider.Settings;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.IxreZa;
import com.ixreza.deviceid.DeviceidStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import localserver.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class UdidGeneratorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AgentRun run = new AgentRun();

    /**
     * Forces an upload through the rule, then takes the query of the newest /upload request, so
     * uploads sent earlier during start-up do not affect the result; if the collector received
     * none, the get throws.
     */
    private String uploadKey() throws Exception {
        run.upload();
        List<CollectorServer.Received> uploads = run.collector.on("/upload");
        return uploads.get(uploads.size() - 1).query;
    }

    @Test
    public void theAndroidIdsUuidIsTheUploadedDeviceId() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00c0ffee");
        run.start();
        // UUID.nameUUIDFromBytes gives a version 3 (MD5-based) UUID, so the expected id is fixed
        // for a given ANDROID_ID and matches only if the agent hashes the same UTF-8 bytes.
        String id = UUID.nameUUIDFromBytes("5e1f00c0ffee".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals("key=test-token_" + id, uploadKey());
        assertEquals(id, IxreZa.getIxreZaId());
    }

    @Test
    public void onLenovoDevicesTheDeviceIdServicesOaidIsTheUploadedDeviceId() throws Exception {
        ShadowBuild.setManufacturer("LENOVO");
        // Robolectric answers any bindService call for this component with the stub: getOaid
        // returns a fixed value, isSupported returns true and the other getters return null.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService"), new DeviceidStub() {
                    public IBinder asBinder() { return this; }
                    public String getOaid() { return "oaid-7f3a"; }
                    public String getVaid() { return null; }
                    public boolean isSupported() { return true; }
                    public String getOaidForPackage(String pkg) { return null; }
                    public String getVaidForPackage(String pkg) { return null; }
                    public String getAaidForPackage(String pkg) { return null; }
                });
        // The app starts the agent from its React Native module thread; the service answers on the main thread.
        Thread starter = new Thread(new Runnable() {
            public void run() {
                IxreZa.withApplicationToken("test-token").start(app);
            }
        });
        starter.start();
        // Robolectric delivers the service connection on the main looper, which belongs to the
        // test thread, so this loop idles it in 10 ms steps until the starter thread has finished
        // starting the agent.
        while (starter.isAlive()) {
            ShadowLooper.idleMainLooper();
            starter.join(10);
        }
        // The key now carries the service's OAID in place of the ANDROID_ID UUID.
        assertEquals("key=test-token_oaid-7f3a", uploadKey());
    }
}
