package com.ixreza.fps;

import com.ixreza.agent.android.comm.data.LagResultBean;

import java.util.Comparator;

/**
 * Orders LagResultBean ascending by mFrameCount. The LagMonitor argument is not used.
 */
final class FrameCountComparator implements Comparator {
    FrameCountComparator(final LagMonitor lagMonitor) {
    }
    
    @Override
    public final int compare(final Object o, final Object o2) {
        // Both arguments must be LagResultBean, or the cast throws.
        if (((LagResultBean)o).mFrameCount > ((LagResultBean)o2).mFrameCount) {
            return 1;
        }
        if (((LagResultBean)o).mFrameCount == ((LagResultBean)o2).mFrameCount) {
            return 0;
        }
        return -1;
    }
}
