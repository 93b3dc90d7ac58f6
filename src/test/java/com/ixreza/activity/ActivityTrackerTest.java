/*
 * Checks ActivityTracker.filterUploadData on uploads serialized with Gson the way an SDK request
 * is. Lists of beans inside session event values and inside third-party content come back as
 * tables: the first row is the bean class's KEYS and each later row holds one bean's values in
 * that order. Helpers build the events and the request, and assertTable checks a one-bean table. A
 * last test starts and stops the handler thread.
 */
package com.ixreza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.ixreza.agent.android.comm.data.InteractResultBean;
import com.ixreza.agent.android.comm.data.LiveLagTimeBean;
import com.ixreza.agent.android.comm.data.LiveStreamBean;
import com.ixreza.agent.android.comm.data.LiveStreamRealTimeDataBean;
import com.ixreza.agent.android.comm.data.MemoryCpuInfoBean;
import com.ixreza.agent.android.comm.data.MethodInfoBean;
import com.ixreza.agent.android.comm.data.SessionEvent;
import com.ixreza.agent.android.comm.data.ThirdContentBean;
import com.ixreza.agent.android.comm.data.ThirdInfoBean;
import com.ixreza.agent.android.comm.data.ThreadInfoBean;
import com.ixreza.agent.android.comm.data.VideoCallBean;
import com.ixreza.agent.android.comm.data.VideoCallRealTimeDataBean;
import com.ixreza.agent.android.comm.data.ViewBean;
import com.ixreza.agent.android.comm.data.WebViewInfoBean;
import com.ixreza.agent.android.comm.data.WebviewResourceBean;
import com.ixreza.agent.android.comm.transfer.SDKRequestBean;
import com.ixreza.agent.android.comm.transfer.UploadDataBean;
import com.ixreza.agent.android.comm.transfer.UploadDataRequestBean;
import com.ixreza.json.JSONArray;
import com.ixreza.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    /**
     * Wraps a value in a session event of the given kind. Time and state index are fixed because
     * the assertions look only at how the value is converted.
     */
    private static SessionEvent event(String kind, Object value) {
        SessionEvent event = new SessionEvent();
        event.mEventTypeKey = kind;
        event.mEventTime = 1L;
        event.mStateIndex = new String[]{"ds1", "ns1"};
        event.mEventTypeValue = value;
        return event;
    }

    /**
     * Nests the events in one upload item alongside one third-party entry holding one content
     * bean, then serializes the whole request with Gson. The converted JSON is reached through
     * udr, then d, then item 0.
     */
    private static String upload(List<SessionEvent> events) {
        ThirdContentBean content = new ThirdContentBean();
        content.mBusniessContent = "{\"adv\":\"1.0\"}";
        ThirdInfoBean third = new ThirdInfoBean();
        third.mCustomerUniqueFlag = "sdk";
        third.mThirdContent = Collections.singletonList(content);
        UploadDataBean data = new UploadDataBean();
        data.mSessionEvents = events;
        data.mThirdInfo = Collections.singletonList(third);
        SDKRequestBean request = new SDKRequestBean();
        request.mUploadDataRequest = new UploadDataRequestBean();
        request.mUploadDataRequest.mUploadDatas = Collections.singletonList(data);
        return new Gson().toJson(request);
    }

    /**
     * A one-bean table has exactly two rows: the keys, then the values. Comparing JSONArray
     * strings checks both order and numeric form, so for example the float 1.5f must come out as
     * 1.5.
     */
    private static void assertTable(JSONArray table, String[] keys, Object... firstRow) {
        assertEquals(2, table.length());
        assertEquals(new JSONArray(keys).toString(), table.getJSONArray(0).toString());
        assertEquals(new JSONArray(firstRow).toString(), table.getJSONArray(1).toString());
    }

    @Test
    public void objectListsBecomeAKeyRowAndValueRows() {
        InteractResultBean interact = new InteractResultBean();
        ThreadInfoBean thread = new ThreadInfoBean();
        thread.mId = 1;
        thread.mName = "main";
        MethodInfoBean method = new MethodInfoBean();
        method.mName = "Main/onCreate";
        method.mStartTimeUs = 10;
        method.mEndTimeUs = 20;
        method.mThreadId = 1;
        MemoryCpuInfoBean sample = new MemoryCpuInfoBean();
        sample.mStartTimeUs = 15;
        sample.mAppMemory = 1.5f;
        sample.mAppCpu = 2.5f;
        interact.mThreadInfo = Collections.singletonList(thread);
        interact.mMethodInfo = Collections.singletonList(method);
        interact.mMemoryCpuInfo = Collections.singletonList(sample);

        WebviewResourceBean resource = new WebviewResourceBean();
        resource.mUrl = "http://a/x.js";
        resource.mType = "script";
        resource.mStartTime = 5;
        resource.mDuration = 7;
        resource.mSize = 100;
        WebViewInfoBean page = new WebViewInfoBean();
        page.mResources = Collections.singletonList(resource);

        LiveStreamRealTimeDataBean live = new LiveStreamRealTimeDataBean();
        live.mTimeStamp = 3;
        live.mFramesPerSecond = 25;
        LiveLagTimeBean lag = new LiveLagTimeBean();
        lag.mBeginTime = 4;
        lag.mEndTime = 6;
        LiveStreamBean stream = new LiveStreamBean();
        stream.mLiveStreamRealTimeDataArray = Collections.singletonList(live);
        stream.mLagTimeArray = Collections.singletonList(lag);

        VideoCallRealTimeDataBean callSample = new VideoCallRealTimeDataBean();
        callSample.mTimeStamp = 8;
        VideoCallBean call = new VideoCallBean();
        call.mVideoCallRealTimeDataBeans.add(callSample);

        ViewBean view = new ViewBean();
        view.mName = "Main";
        List<SessionEvent> events = new ArrayList<>();
        events.add(event("interact", interact));
        events.add(event("h5", page));
        events.add(event("livestream", stream));
        events.add(event("videocall", call));
        events.add(event("view", view));

        // Events keep their order in e, so indexes 0 to 4 match the five events added above. The
        // item-level ti read later is the third-party info, not the thread table inside the
        // interact value.
        JSONObject item = new JSONObject(ActivityTracker.filterUploadData(upload(events)))
                .getJSONObject("udr").getJSONArray("d").getJSONObject(0);
        JSONArray e = item.getJSONArray("e");
        JSONObject v = e.getJSONObject(0).getJSONObject("v");
        assertTable(v.getJSONArray("ti"), ThreadInfoBean.KEYS, 1, "main");
        assertTable(v.getJSONArray("mi"), MethodInfoBean.KEYS, "Main/onCreate", 10, 20, 1);
        assertTable(v.getJSONArray("mc"), MemoryCpuInfoBean.KEYS, 15, 1.5, 2.5);
        assertTable(e.getJSONObject(1).getJSONObject("v").getJSONArray("wr"), WebviewResourceBean.KEYS,
                "http://a/x.js", "script", 5, 7, 100);
        // Fields left unset still fill their columns, here with 0 and -1 after the timestamp 3 and
        // the 25 frames per second.
        assertTable(e.getJSONObject(2).getJSONObject("v").getJSONArray("lsrtd"), LiveStreamRealTimeDataBean.KEYS,
                3, 25, 0, 0, -1, -1);
        assertTable(e.getJSONObject(2).getJSONObject("v").getJSONArray("lt"), LiveLagTimeBean.KEYS, 4, 6);
        // The first column holds 1 although the test sets only the timestamp 8; the remaining
        // unset columns are 0.
        assertTable(e.getJSONObject(3).getJSONObject("v").getJSONArray("vcrd"), VideoCallRealTimeDataBean.KEYS,
                1, 8, 0, 0, 0, 0, 0);
        // A single bean value, unlike a list, stays a JSON object with its own short keys.
        assertEquals("Main", e.getJSONObject(4).getJSONObject("v").getString("n"));
        // Third-party content becomes a table as well. Its first column comes out as an empty
        // string, and the second carries the business content string unchanged.
        assertTable(item.getJSONArray("ti").getJSONObject(0).getJSONArray("tc"), ThirdContentBean.KEYS,
                "", "{\"adv\":\"1.0\"}");
    }

    @Test
    public void partialInteractKeepsWhatConvertedAndMissingUploadGivesNull() {
        InteractResultBean interact = new InteractResultBean();
        // Default-constructed beans still give a keys row plus one value row, here under the event
        // kind aLag.
        interact.mThreadInfo = Collections.singletonList(new ThreadInfoBean());
        interact.mMethodInfo = Collections.singletonList(new MethodInfoBean());
        JSONObject v = new JSONObject(ActivityTracker.filterUploadData(upload(Collections.singletonList(event("aLag", interact)))))
                .getJSONObject("udr").getJSONArray("d").getJSONObject(0).getJSONArray("e").getJSONObject(0).getJSONObject("v");
        assertEquals(2, v.getJSONArray("ti").length());
        assertEquals(2, v.getJSONArray("mi").length());
        // The memory and CPU list was never set, so no mc key is written at all, rather than an
        // empty table.
        assertFalse(v.has("mc"));
        // Input without udr makes filterUploadData return null instead of throwing.
        assertNull(ActivityTracker.filterUploadData("{\"h\":{}}"));
    }

    /** Stopping the handler thread a second time does nothing. */
    @Test
    public void stoppingTheHandlerTwiceIsHarmless() {
        ActivityTracker tracker = new ActivityTracker((byte) 0);
        tracker.startHandler();
        tracker.stopHandler();
        tracker.stopHandler();
    }
}
