/*
 * Holds the single WebRtcHandler shared by every monitor and static reporter.
 */
package com.ixreza.x;

final class WebRtcHolder {
    static final WebRtcHandler instance = new WebRtcHandler();
}
