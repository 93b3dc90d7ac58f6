package com.ixreza.core;

import com.ixreza.logging.Logger;
import com.ixreza.logging.LogManager;

/**
 * The base collector
 */
public abstract class BaseModule {

    public AgentContext context;

    public Logger logger = null;

    public boolean enabled;

    /**
     * Every module shares the agent context and takes the global logger.
     */
    public BaseModule(AgentContext agentContext) {
        this.context = agentContext;
        logger = LogManager.getLogger();
    }

    /**
     * A module without its own start or stop runs through startTracking and stopTracking, which
     * by default only switch the enabled flag.
     */
    public boolean start() {
        return startTracking();
    }

    public boolean stop() {
        return stopTracking();
    }

    public boolean startTracking() {
        enabled = true;
        return true;
    }

    public boolean stopTracking() {
        enabled = false;
        return true;
    }
}
