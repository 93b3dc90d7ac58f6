/*
 * Holds one FrameRateSampler, created when this holder class first initializes.
 */
package com.ixreza.fps;

final class FrameRateSamplerHolder {
    static final FrameRateSampler INSTANCE = new FrameRateSampler((byte) 0);
}
