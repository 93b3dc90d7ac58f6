/*
 * Two constants, IN_FOREGROUND and NOT_IN_FOREGROUND, visible only within this package.
 */
package com.ixreza.foreground;

enum ForegroundState {
    IN_FOREGROUND, NOT_IN_FOREGROUND
}
