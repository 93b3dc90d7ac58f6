package com.ixreza.core;

/**
 * The running agent as the public API (IxreZa) drives it.
 */
public interface AgentImpl {
    void stop();

    void pause();

    void unpause();

    int upload();
}
