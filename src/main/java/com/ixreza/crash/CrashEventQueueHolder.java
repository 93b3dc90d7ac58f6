/*
 * Holds the one shared CrashEventQueue, created when this holder class is initialized.
 */
package com.ixreza.crash;

final class CrashEventQueueHolder
{
  static final CrashEventQueue instance = new CrashEventQueue((byte) 0);
}
