package com.ixreza.livestream;

/**
 * The latest frame rate, bitrate and quality reported for one remote stream.
 */
final class StreamStats {
    int framesPerSecond;
    int bitrate;
    int quality;

    StreamStats(JsonStreamMonitor owner) {
    }
}
