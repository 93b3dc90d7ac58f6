/*
 * The three states an agent passes through; only STARTED counts as enabled.
 */
package com.ixreza.core;

public enum AgentState {
    STARTED, PAUSED, STOPPED
}
