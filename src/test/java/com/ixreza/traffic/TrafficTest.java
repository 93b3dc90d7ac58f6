package com.ixreza.traffic;

import static org.junit.Assert.assertEquals;

import android.net.TrafficStats;

import com.ixreza.agent.android.AgentRun;
import com.ixreza.agent.android.IxreZa;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficTest.UidCounters.class)
public class TrafficTest {
    /** The device's byte counters for this app's uid (Robolectric's have none). */
    @Implements(TrafficStats.class)
    public static class UidCounters {
        static long rx;
        static long tx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx;
        }
    }

    @Rule
    public final AgentRun run = new AgentRun();

    private long usage(int upload) throws Exception {
        JSONObject data = run.uploads().get(upload).getJSONObject("udr").getJSONArray("d").getJSONObject(0);
        return data.getJSONObject("tu").getLong("tu");
    }

    /** Each upload carries the bytes the app sent and received since the one before. */
    @Test
    public void eachUploadCarriesTheTrafficSinceThePreviousOne() throws Exception {
        UidCounters.rx = 10000;
        UidCounters.tx = 2000;
        run.start();
        UidCounters.rx += 4000;
        UidCounters.tx += 1000;
        IxreZa.upload();
        UidCounters.rx += 300;
        IxreZa.upload();

        assertEquals(5000, usage(0));
        assertEquals(300, usage(1));
    }

    /** An upload while the counters are unavailable carries nothing, and the next one only the bytes since the last reading. */
    @Test
    public void unavailableCountersKeepTheLastReading() throws Exception {
        UidCounters.rx = 10000;
        UidCounters.tx = 2000;
        run.start();
        UidCounters.rx = UidCounters.tx = -1;
        IxreZa.upload();
        UidCounters.rx = 10300;
        UidCounters.tx = 2000;
        IxreZa.upload();

        assertEquals(0, usage(0));
        assertEquals(300, usage(1));
    }
}
