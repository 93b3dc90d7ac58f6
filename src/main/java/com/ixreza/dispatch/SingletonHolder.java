/*
 * Holds one NetDataHandler, created when this holder class first initializes.
 */
package com.ixreza.dispatch;

final class SingletonHolder {
    static final NetDataHandler INSTANCE = new NetDataHandler((byte) 0);
}
