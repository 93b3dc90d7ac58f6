/*
 * Holds one shared ActivityTracker, built with a byte argument of zero.
 */
package com.ixreza.activity;

final class ReflectTargets {
    static final ActivityTracker INSTANCE = new ActivityTracker((byte) 0);
}
