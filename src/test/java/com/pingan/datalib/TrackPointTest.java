/*
 * Checks the first TrackPoint.init when location permission is granted and a GPS fix is known. It
 * sends one config request that identifies the app and the device. It stores the $10017 and $10025
 * events with that position. A second init sends no further request.
 */
package com.pingan.datalib;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.pingan.datalib.cominfo.CommonBean;
import com.pingan.datalib.sec.AES;
import com.pingan.datalib.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackPointTest extends DatalibTestSupport {

    @Test
    public void initPullsTheConfigOnceAndRecordsTheStart() throws Exception {
        // The server answers with isAuto 0, so the await below can tell when the pulled config has
        // been applied.
        server.isAuto = 0;
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        // Robolectric returns this fix as the last known GPS location, and the first stored row
        // must carry it as lati and longi.
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TrackPoint.init(app, null);
        await(() -> Constant.propertyBean.getData().getIsAuto() == 0);

        JsonObject request = json(server.configRequests.get(0));
        assertEquals("wzl-app", request.get("appId").getAsString());
        assertEquals(CommonBean.device_id, request.get("deviceId").getAsString());
        // The comment field is AES-encoded with this key, and decoded it is a JSON object holding
        // only the device id.
        assertEquals("{\"did\":\"" + CommonBean.device_id + "\"}",
                AES.decodeValue("wzl-datalib-key1", request.get("comment").getAsString()));
        assertEquals(Arrays.asList("$10017", "$10025"), eventIds());
        assertEquals("31.25", rows().get(0).get("lati").getAsString());
        assertEquals("121.5", rows().get(0).get("longi").getAsString());

        // Checked right after the call: a repeated init must not post a second config request.
        TrackPoint.init(app, null);
        assertEquals(1, server.configRequests.size());
    }
}
