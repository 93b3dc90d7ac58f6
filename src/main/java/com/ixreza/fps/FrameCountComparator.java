/*
 * Orders lag results by ascending frame count, so LagMonitor's sort puts the result with the
 * fewest frames first; the LagMonitor argument is not kept.
 */
package com.ixreza.fps;

import com.ixreza.agent.android.comm.data.LagResultBean;

import java.util.Comparator;

final class FrameCountComparator implements Comparator<LagResultBean> {
    FrameCountComparator(final LagMonitor lagMonitor) {
    }
    
    @Override
    public final int compare(final LagResultBean o, final LagResultBean o2) {
        if (o.mFrameCount > o2.mFrameCount) {
            return 1;
        }
        if (o.mFrameCount == o2.mFrameCount) {
            return 0;
        }
        return -1;
    }
}
