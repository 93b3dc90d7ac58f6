/*
 * Checks that one upload carries the device in its header and the device and network state its
 * events point to, plus the member id and custom key/values set through DeviceStateModule. The
 * state ids are read from the static sessionUuid and networkSessionId, so the test matches the
 * upload against the values the agent holds at that moment.
 */
package com.ixreza.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.IxreZa;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    @Rule
    public final AgentRun run = new AgentRun();

    /** An upload carries the device in its header, the device and network state maps its events point at, the member id and the custom key/values. */
    @Test
    public void uploadsCarryDeviceNetworkAndCustomState() throws Exception {
        run.start();
        // Both values are set before upload so they land in the ci block of the same upload.
        DeviceStateModule.setMemberId("member-7");
        DeviceStateModule.addKeyValue("level", "gold");
        IxreZa.upload();

        JSONObject upload = run.uploads().get(0);
        JSONObject device = upload.getJSONObject("h").getJSONObject("di");
        // An empty id would make the di match below pass trivially, so it is ruled out first.
        assertFalse(IxreZa.getIxreZaId().isEmpty());
        assertEquals(IxreZa.getIxreZaId(), device.getString("di"));
        assertEquals(Build.MODEL, device.getString("m"));
        JSONObject data = upload.getJSONObject("udr").getJSONArray("d").getJSONObject(0);
        // Each state map is keyed by its session id; the first key must be the current one.
        assertEquals(DeviceState.sessionUuid, data.getJSONObject("ds").keys().next());
        assertEquals(NetworkState.networkSessionId, data.getJSONObject("nsi").keys().next());
        // The event's sin lists the device id first and the network id second.
        assertEquals("[\"" + DeviceState.sessionUuid + "\",\"" + NetworkState.networkSessionId + "\"]",
                data.getJSONArray("e").getJSONObject(0).getJSONArray("sin").toString());
        assertEquals("member-7", data.getJSONObject("ci").getString("mi"));
        // The key/values arrive as a JSON string inside ci, so it is parsed again before reading.
        assertEquals("gold", new JSONObject(data.getJSONObject("ci").getString("kv")).getString("level"));
    }
}
