/*
 * Holds the single CrashLogQueue, which is created when this class is first used.
 */
package com.ixreza.crash;

final class CrashLogQueueHolder {
  static final CrashLogQueue instance = new CrashLogQueue((byte) 0);
}
