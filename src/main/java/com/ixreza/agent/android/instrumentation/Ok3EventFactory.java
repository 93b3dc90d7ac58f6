/*
 * Wraps the app's own OkHttp listener factory, so each call gets a listener that passes every
 * event on to the app's listener and also times the DNS, connect and TLS steps. A start event
 * notes the wall-clock time in ms. The matching end event subtracts that time, multiplies by 1000
 * and writes the µs value into the NetResultBean that Ok3Interceptor put in CURRENT for this
 * thread. When CURRENT is empty, for example because the interceptor returned early with net
 * monitoring off, the timing is dropped and the listener only forwards.
 */
package com.ixreza.agent.android.instrumentation;

import com.ixreza.agent.android.comm.data.NetResultBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Wraps the client's own listener factory: each call's listener passes every event on to the
 * client's listener and stores the DNS, connect and TLS durations (µs) in the call's network result.
 */
final class Ok3EventFactory implements EventListener.Factory {
    /**
     * The app's factory; while it is null, each call gets EventListener.NONE as its base.
     */
    private EventListener.Factory factory;

    void setFactory(EventListener.Factory factory) {
        this.factory = factory;
    }

    @Override
    public EventListener create(Call call) {
        // The base listener is created once per call, so the app's factory sees the same create
        // calls it would see without this wrapper.
        final EventListener base = factory == null ? EventListener.NONE : factory.create(call);
        return new EventListener() {
            // The start times live in this per-call object, so concurrent calls do not overwrite
            // each other's starts.
            private long dnsStart, connectStart, secureStart;

            @Override
            public void dnsStart(Call call, String domainName) {
                dnsStart = System.currentTimeMillis();
                base.dnsStart(call, domainName);
            }

            @Override
            public void dnsEnd(Call call, String domainName, List<InetAddress> list) {
                NetResultBean result = Ok3Interceptor.CURRENT.get();
                if (result != null) {
                    // For example, dnsStart at 1000 ms and dnsEnd at 1012 ms give 12 * 1000 =
                    // 12000 µs.
                    result.mDnsTimeUs = (int) (System.currentTimeMillis() - dnsStart) * 1000;
                }
                base.dnsEnd(call, domainName, list);
            }

            @Override
            public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
                // Each connectStart overwrites this field, so a connectEnd measures from the most
                // recent start.
                connectStart = System.currentTimeMillis();
                base.connectStart(call, address, proxy);
            }

            @Override
            public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
                NetResultBean result = Ok3Interceptor.CURRENT.get();
                if (result != null) {
                    result.mConnectTimeUs = (int) (System.currentTimeMillis() - connectStart) * 1000;
                }
                base.connectEnd(call, address, proxy, protocol);
            }

            @Override
            public void secureConnectStart(Call call) {
                secureStart = System.currentTimeMillis();
                base.secureConnectStart(call);
            }

            @Override
            public void secureConnectEnd(Call call, Handshake handshake) {
                NetResultBean result = Ok3Interceptor.CURRENT.get();
                if (result != null) {
                    // This value is only set when OkHttp reports a secure connect, so plain HTTP
                    // calls keep the bean's default.
                    result.mSslTimeUs = (int) (System.currentTimeMillis() - secureStart) * 1000;
                }
                base.secureConnectEnd(call, handshake);
            }

            // The remaining events only forward, so the app's listener still receives the full
            // sequence.
            @Override
            public void callStart(Call call) {
                base.callStart(call);
            }

            @Override
            public void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol, IOException e) {
                base.connectFailed(call, address, proxy, protocol, e);
            }

            @Override
            public void connectionAcquired(Call call, Connection connection) {
                base.connectionAcquired(call, connection);
            }

            @Override
            public void connectionReleased(Call call, Connection connection) {
                base.connectionReleased(call, connection);
            }

            @Override
            public void requestHeadersStart(Call call) {
                base.requestHeadersStart(call);
            }

            @Override
            public void requestHeadersEnd(Call call, Request request) {
                base.requestHeadersEnd(call, request);
            }

            @Override
            public void requestBodyStart(Call call) {
                base.requestBodyStart(call);
            }

            @Override
            public void requestBodyEnd(Call call, long byteCount) {
                base.requestBodyEnd(call, byteCount);
            }

            @Override
            public void responseHeadersStart(Call call) {
                base.responseHeadersStart(call);
            }

            @Override
            public void responseHeadersEnd(Call call, Response response) {
                base.responseHeadersEnd(call, response);
            }

            @Override
            public void responseBodyStart(Call call) {
                base.responseBodyStart(call);
            }

            @Override
            public void responseBodyEnd(Call call, long byteCount) {
                base.responseBodyEnd(call, byteCount);
            }

            @Override
            public void callEnd(Call call) {
                base.callEnd(call);
            }

            @Override
            public void callFailed(Call call, IOException ioe) {
                base.callFailed(call, ioe);
            }
        };
    }
}
