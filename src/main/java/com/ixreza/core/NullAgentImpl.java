package com.ixreza.core;

/**
 * Stands for the agent before it starts or after it stops: nothing to stop and nothing uploaded.
 */
public final class NullAgentImpl implements AgentImpl {
    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void unpause() {
    }

    @Override
    public int upload() {
        return -1;
    }
}
