/*
 * Pins the short JSON keys that the beans write and read through Gson. keys() serializes a bean to
 * a tree and returns its top-level names in a TreeSet, and set() builds the expected TreeSet, so
 * each comparison ignores key order. The first test covers the header beans, the second checks the
 * nesting of ConfigRequestBean and the upload path udr → d → e, and the third parses sample
 * replies back into fields.
 */
package com.ixreza.agent.android.comm.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixreza.agent.android.comm.data.AppInfoBean;
import com.ixreza.agent.android.comm.data.DeviceInfoBean;
import com.ixreza.agent.android.comm.data.DeviceStateInfoBean;
import com.ixreza.agent.android.comm.data.NetStateInfoBean;
import com.ixreza.agent.android.comm.data.SessionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The collector reads the same header and state objects from the upload and config requests and
 * from the self-crash report (whose keys are fixed by CrashUploader's template).
 */
@RunWith(RobolectricTestRunner.class)
public class WireKeysTest {
    private final Gson gson = new Gson();

    private Set<String> keys(Object bean) {
        // Only the top-level keys are taken. Nested beans appear as a single key, as ai and di do
        // in the header.
        return new TreeSet<>(gson.toJsonTree(bean).getAsJsonObject().keySet());
    }

    private static Set<String> set(String... keys) {
        return new TreeSet<>(Arrays.asList(keys));
    }

    @Test
    public void requestBeansUseTheCrashTemplateKeys() {
        DeviceInfoBean device = new DeviceInfoBean();
        // Gson by default leaves out null fields, so the string fields are given values to make
        // their keys appear. The set still has 13 keys for these 10 fields, so the other three
        // come from fields that are not null by default.
        device.mBrandName = device.mCpuHardware = device.mCpuInstructionSet = device.mCpuModel = "x";
        device.mDisplaySize = device.mLanguage = device.mModel = device.mOsCustomVersion = device.mOsVersion = device.mIxreZaId = "x";
        assertEquals(set("bn", "ch", "ci", "cm", "ds", "ir", "l", "m", "ocv", "ov", "tm", "rom", "di"), keys(device));
        assertEquals(set("ac", "sc", "ame", "sa", "sas", "sab", "ot", "io", "ib", "igo"), keys(new DeviceStateInfoBean()));
        NetStateInfoBean net = new NetStateInfoBean();
        // Empty strings are enough, since only a null leaves a key out.
        net.mDnsServerIp = net.mDeviceIp = net.mDeviceIpv6 = "";
        assertEquals(set("nt", "am", "s", "dsi", "dip", "dipv6"), keys(net));
        AppInfoBean app = new AppInfoBean();
        app.mAppName = app.mAppVersion = app.mAppId = app.mChannelId = "";
        assertEquals(set("an", "av", "ai", "ci"), keys(app));
        SDKProtoHeaderBean header = new SDKProtoHeaderBean();
        header.mAppInfo = app;
        header.mDeviceInfo = device;
        header.mDeviceIpv6 = header.mSdkVersion = "";
        assertEquals(set("ai", "di", "dip", "dipv6", "sv"), keys(header));
    }

    @Test
    public void requestsNestUnderShortKeys() {
        ConfigRequestBean config = new ConfigRequestBean();
        config.mMemberId = "";
        // A single-entry map under ds and nsi is enough to make those keys appear. The state id is
        // the map key.
        config.mDeviceStateInfo = Collections.singletonMap("ds1", new DeviceStateInfoBean());
        config.mNetStateInfo = Collections.singletonMap("ns1", new NetStateInfoBean());
        assertEquals(set("asts", "r", "mi", "emt", "ds", "nsi"), keys(config));

        SessionEvent event = new SessionEvent();
        event.mEventTypeKey = "view";
        // mStateIndex names state ids such as "ds1" and "ns1". It is expected under sin.
        event.mStateIndex = new String[]{"ds1", "ns1"};
        event.mEventTypeValue = Collections.singletonMap("n", "Main");
        UploadDataBean data = new UploadDataBean();
        data.mSessionEvents = Collections.singletonList(event);
        data.mStatmainId = "s1";
        SDKRequestBean request = new SDKRequestBean();
        request.mUploadDataRequest = new UploadDataRequestBean();
        request.mUploadDataRequest.mUploadDatas = Collections.singletonList(data);
        // Unlike the other checks, this one goes through request.toString(). The only top-level
        // key must be udr, so the unset request parts are left out.
        JsonObject json = JsonParser.parseString(request.toString()).getAsJsonObject();
        assertEquals(set("udr"), json.keySet());
        JsonObject item = json.getAsJsonObject("udr").getAsJsonArray("d").get(0).getAsJsonObject();
        assertEquals("s1", item.get("smi").getAsString());
        JsonObject e = item.getAsJsonArray("e").get(0).getAsJsonObject();
        assertEquals(set("k", "ent", "sin", "v"), e.keySet());
        assertEquals("Main", e.getAsJsonObject("v").get("n").getAsString());
    }

    @Test
    public void responsesReadTheirShortKeys() {
        // mcs holds JSON objects encoded as strings, here one, so the test expects one module
        // configuration. mt must fit a long, which is why 1700000000000L is compared.
        SDKResponseBean config = gson.fromJson("{\"cr\":{\"nt\":true,\"rc\":0,\"dk\":\"k\",\"pa\":\"h:1;h:2\","
                + "\"dsa\":\"http://c/u\",\"smi\":\"s1\",\"mt\":1700000000000,\"dbcs\":[30],\"ncc\":5,\"rolvt\":9,"
                + "\"mct\":[\"Net\",\"Lag\"],\"mcs\":[\"{\\\"n\\\":\\\"lag\\\",\\\"tv\\\":40}\"],\"hfpt\":1.5}}", SDKResponseBean.class);
        ConfigResponseBean cr = config.mConfigResponse;
        assertTrue(cr.mNeedTrace);
        assertEquals("k", cr.mDeviceKey);
        assertEquals("h:1;h:2", cr.mPingAddress);
        assertEquals("http://c/u", cr.mDataServerAddress);
        assertEquals("s1", cr.mStatmainId);
        assertEquals(1700000000000L, cr.mMonitorTime);
        assertArrayEquals(new int[]{30}, cr.mDataBackCycleSec);
        assertEquals(5, cr.mNextConfigCycle);
        assertEquals(9, cr.mRateOfLaunchValidTime);
        assertEquals(Arrays.asList("Net", "Lag"), cr.mModulesControl);
        assertEquals(1, cr.mModulesConfigurations.size());
        assertEquals(1.5f, cr.mH5FirstPaintTime, 0f);

        // The upload reply is read from udr in the same SDKResponseBean, with rc and nt.
        UploadDataResponseBean upload = gson.fromJson("{\"udr\":{\"rc\":19,\"nt\":false}}", SDKResponseBean.class).mUploadDataResponse;
        assertEquals(19, upload.mResponseCode);
        assertFalse(upload.mNeedTrace);
    }
}
