package com.ixreza.device;

import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;

/**
 * Restarts the ping with the addresses of the latest config, and checks that an address answers.
 */
public final class PingManager {
    private final AgentContext agent;

    public PingManager(AgentContext agent) {
        this.agent = agent;
    }

    public void reset() {
        DeviceStateModule module = agent.getDeviceManager();
        module.stopPing();
        module.ping(AgentConfig.getInstance().getPingAddresses());
    }

    /** True when a TCP connection to "host:port" opens within 2 s. */
    public boolean verifyAddress(String address) {
        return NetworkState.connectTime(address, 2000) >= 0;
    }
}
