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
}
