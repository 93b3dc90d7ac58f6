package com.ixreza.agent.android.instrumentation;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.core.AgentConfig;
import com.ixreza.netqueue.NetResultQueue;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Records each OkHttp 3 call as a network result: times in µs, sizes, status as error id (653 for
 * a call that failed with an IOException). The network interceptor and event listener of the same
 * call fill in the connection details through CURRENT while the call runs on this thread.
 */
final class Ok3Interceptor implements Interceptor {
    static final ThreadLocal<NetResultBean> CURRENT = new ThreadLocal<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!AgentConfig.getInstance().isEnabled() || !AgentConfig.getInstance().isNetEnabled()) {
            return chain.proceed(request);
        }
        NetResultBean result = new NetResultBean();
        result.mRequestUrl = request.url().toString();
        result.mProtocolType = ActivityTracker.getHttpProtocolCode(result.mRequestUrl);
        result.mStartTimeUs = System.currentTimeMillis() * 1000L;
        CURRENT.set(result);
        try {
            Response response = chain.proceed(request);
            result.mErrorId = response.code();
            result.mResponseDataSize = response.body() == null ? 0 : (int) Math.max(0, response.body().contentLength());
            String type = response.header("Content-Type");
            result.mMimeType = type == null ? "" : type;
            return response;
        } catch (IOException e) {
            result.mErrorId = 653;
            throw e;
        } finally {
            CURRENT.remove();
            result.mEndTimeUs = System.currentTimeMillis() * 1000L;
            NetResultQueue.enqueue(result);
        }
    }
}
