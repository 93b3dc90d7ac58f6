// Stand-in for the VOD SDK's video view (com.pingan.vod, not available); the agent's setPlayUrl
// hook only stores it.
package com.pingan.vod.player;

public class YUVGLSurfaceView {
}
