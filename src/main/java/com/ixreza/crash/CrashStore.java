package com.ixreza.crash;

import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

import java.util.List;

/**
 * Read side of the stored crashes and ANRs.
 */
public final class CrashStore {
    public final Logger log = LogManager.getLogger();

    public static List<CrashLogBean> getCrashLogs() {
        return CrashCollector.getInstance().loadCrashLogs();
    }
}
