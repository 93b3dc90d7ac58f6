package com.ixreza.agent.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The agent's handler on the main thread.
 */
final class AgentHandler extends Handler {
    AgentHandler() {
        super(Looper.getMainLooper());
    }
}
