package com.ixreza.agent.android.instrumentation;

import com.ixreza.agent.android.comm.data.NetResultBean;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;

/**
 * Wraps the client's own listener factory: each call's listener passes the DNS, connect and TLS
 * events on to the client's listener and stores their durations (µs) in the call's network result.
 */
final class Ok3EventFactory implements EventListener.Factory {
    private EventListener.Factory factory;

    void setFactory(EventListener.Factory factory) {
        this.factory = factory;
    }

    @Override
    public EventListener create(Call call) {
        final EventListener base = factory == null ? EventListener.NONE : factory.create(call);
        return new EventListener() {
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
                    result.mDnsTimeUs = (int) (System.currentTimeMillis() - dnsStart) * 1000;
                }
                base.dnsEnd(call, domainName, list);
            }

            @Override
            public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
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
                    result.mSslTimeUs = (int) (System.currentTimeMillis() - secureStart) * 1000;
                }
                base.secureConnectEnd(call, handshake);
            }
        };
    }
}
