package com.ixreza.trace;

import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.comm.data.InteractResultBean;
import com.ixreza.agent.android.comm.data.MemoryCpuInfoBean;
import com.ixreza.agent.android.comm.data.MethodInfoBean;
import com.ixreza.agent.android.comm.data.ThreadInfoBean;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.device.DeviceStateModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers a view's interact data for upload: the finished method spans with their threads, a
 * memory and CPU sample taken now, and the view's worst frame window.
 */
public final class InteractCollector {
    private final AgentContext agent;

    public InteractCollector(AgentContext agent) {
        this.agent = agent;
    }

    public InteractResultBean collect(ActivityResultBean view) {
        InteractResultBean result = new InteractResultBean();
        result.mMethodInfo = TraceSettings.takeSpans();
        Map<Long, ThreadInfoBean> threads = new LinkedHashMap<>();
        for (MethodInfoBean span : result.mMethodInfo) {
            if (!threads.containsKey(span.mThreadId)) {
                ThreadInfoBean thread = new ThreadInfoBean();
                thread.mId = span.mThreadId;
                thread.mName = TraceSettings.threadName(span.mThreadId);
                threads.put(span.mThreadId, thread);
            }
        }
        result.mThreadInfo = new ArrayList<>(threads.values());
        MemoryCpuInfoBean sample = new MemoryCpuInfoBean();
        sample.mStartTimeUs = AgentConfig.currentTimeUs();
        sample.mAppMemory = DeviceStateModule.getAppMemory();
        sample.mAppCpu = DeviceStateModule.getAppCpu();
        List<MemoryCpuInfoBean> samples = new ArrayList<>();
        samples.add(sample);
        result.mMemoryCpuInfo = samples;
        if (view != null) {
            result.mLagResult = agent.getLagMonitor().getLagResults(view);
        }
        return result;
    }
}
