/*
 * Checks MapUtil.toJSONObject on a React map that contains a nested map. Strings and booleans
 * carry over unchanged, and a number put as an int comes back as the Double 3.0. A null value is
 * left out rather than stored as JSON null, and the nested map becomes a nested JSONObject. The
 * result therefore has exactly four top-level keys.
 */
package com.obtarel.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapUtilTest {
    @Test
    public void launchOptionsBecomeJson() throws Exception {
        WritableMap serveApis = Arguments.createMap();
        serveApis.putString("gettype", "http://127.0.0.1:18085/gettype.php");
        serveApis.putNull("resPath");
        WritableMap option = Arguments.createMap();
        option.putString("challenge", "c1");
        option.putBoolean("offline", true);
        option.putInt("timeout", 3);
        option.putMap("serveApis", serveApis);

        JSONObject json = MapUtil.toJSONObject(option);

        assertEquals("c1", json.getString("challenge"));
        assertEquals(true, json.get("offline"));
        assertEquals(3.0, json.get("timeout"));
        JSONObject apis = json.getJSONObject("serveApis");
        assertEquals("http://127.0.0.1:18085/gettype.php", apis.getString("gettype"));
        assertFalse(apis.has("resPath"));
        assertEquals(4, json.length());
    }
}
