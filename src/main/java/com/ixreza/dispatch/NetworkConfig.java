package com.ixreza.dispatch;

import com.ixreza.core.AgentConfig;

/**
 * Network settings of the agent: whether the TCP ping may run.
 */
public final class NetworkConfig {
    public boolean isTcpPingEnabled() {
        return AgentConfig.getInstance().isTcpPingOpen();
    }
}
