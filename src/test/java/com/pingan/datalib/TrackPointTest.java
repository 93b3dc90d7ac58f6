package com.pingan.datalib;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.pingan.datalib.cominfo.CommonBean;
import com.pingan.datalib.sec.AES;
import com.pingan.datalib.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackPointTest extends DatalibTestSupport {

    @Test
    public void initPullsTheConfigOnceAndRecordsTheStart() throws Exception {
        server.isAuto = 0;
        TrackPoint.init(app, null);
        await(() -> Constant.propertyBean.getData().getIsAuto() == 0);

        JsonObject request = json(server.configRequests.get(0));
        assertEquals("wzl-app", request.get("appId").getAsString());
        assertEquals(CommonBean.device_id, request.get("deviceId").getAsString());
        assertEquals("{\"did\":\"" + CommonBean.device_id + "\"}",
                AES.decodeValue("wzl-datalib-key1", request.get("comment").getAsString()));
        assertEquals(Arrays.asList("$10017", "$10025"), eventIds());

        TrackPoint.init(app, null);
        assertEquals(1, server.configRequests.size());
    }
}
