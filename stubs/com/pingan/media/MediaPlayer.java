// Stand-in for the media SDK's player (com.pingan.media, not available); the agent's OnError hook
// only takes it as a parameter.
package com.pingan.media;

public class MediaPlayer {
}
