package com.ixreza.fps;

/**
 * A one-second frame window at or below the lag threshold: its start (µs on the time base) and its
 * frame count.
 */
final class LagRecord {
    final long startTimeUs;
    final int frameCount;

    LagRecord(long startTimeUs, int frameCount) {
        this.startTimeUs = startTimeUs;
        this.frameCount = frameCount;
    }
}
