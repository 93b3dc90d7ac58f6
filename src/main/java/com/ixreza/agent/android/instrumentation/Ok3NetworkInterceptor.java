package com.ixreza.agent.android.instrumentation;

import com.ixreza.agent.android.comm.data.NetResultBean;

import java.io.IOException;
import java.net.InetSocketAddress;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Adds what the network level sees to the call's network result: the target address, the headers
 * with their sizes, and the request (until the response headers) and download (until the body's
 * end is read) times in µs.
 */
final class Ok3NetworkInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        final NetResultBean result = Ok3Interceptor.CURRENT.get();
        if (result == null) {
            return chain.proceed(request);
        }
        Connection connection = chain.connection();
        if (connection != null && connection.socket().getRemoteSocketAddress() instanceof InetSocketAddress) {
            InetSocketAddress address = (InetSocketAddress) connection.socket().getRemoteSocketAddress();
            result.mTargetIp6 = address.getAddress().getHostAddress();
            result.mTargetPort = address.getPort();
        }
        result.mRequestHeader = request.headers().toString();
        result.mRequestDataSize = request.body() == null ? 0 : (int) Math.max(0, request.body().contentLength());
        long sentMs = System.currentTimeMillis();
        Response response = chain.proceed(request);
        final long receivedMs = System.currentTimeMillis();
        result.mRequestTimeUs = (int) (receivedMs - sentMs) * 1000;
        result.mResponseHeader = response.headers().toString();
        if (response.body() == null) {
            return response;
        }
        // The download time is taken once the app has read the body to its end.
        BufferedSource body = Okio.buffer(new ForwardingSource(response.body().source()) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read == -1) {
                    result.mDownloadTimeUs = (int) (System.currentTimeMillis() - receivedMs) * 1000;
                }
                return read;
            }
        });
        return response.newBuilder().body(ResponseBody.create(response.body().contentType(), response.body().contentLength(), body)).build();
    }
}
