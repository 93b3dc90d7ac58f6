/*
 * Two checks on device identity. First, the device id is generated once as "n" plus 32 lowercase
 * hex digits, stored in the "tdid" preferences, and read back from them when the in-memory copy is
 * cleared. Second, the OAID lookup returns an empty string well within 3 s on a device where
 * neither the general OAID services nor the maker's own service can be bound.
 */
package com.pingan.papush.push.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.pingan.papush.push.PushTestSupport;
import com.pingan.papush.push.util.PushUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {

    @Test
    public void deviceIdIsMadeOnceAndReadBackFromItsStore() {
        Application app = RuntimeEnvironment.getApplication();
        // The static cache may hold an id from an earlier test, so it is cleared to force a fresh
        // lookup.
        DeviceIdManager.cachedDeviceId = null;
        String id = PushUtil.getDvId(app);
        assertTrue(id, id.matches("n[0-9a-f]{32}"));
        assertEquals(id, app.getSharedPreferences("tdid", 0).getString("pref.deviceid.key", null));
        // Cleared again, so the equal id below has to come from the stored preference rather than
        // from memory.
        DeviceIdManager.cachedDeviceId = null;
        assertEquals(id, PushUtil.getDvId(app));
    }

    @Test
    public void oaidAnswersEmptyAtOnceOnACoolpadWithoutItsService() {
        ShadowBuild.setManufacturer("Coolpad");
        Application app = RuntimeEnvironment.getApplication();
        PushTestSupport.withoutOaidServices();
        // The maker's service is unbindable and unbinding throws IllegalArgumentException; the
        // lookup still has to answer "" promptly.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.coolpad.deviceidsupport", "com.coolpad.deviceidsupport.DeviceIdService"));
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        long start = System.currentTimeMillis();
        assertEquals("", OAIDUtils.getOaid(app));
        // The lookup answered; a failed one is only given up after 3.2 s.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }
}
