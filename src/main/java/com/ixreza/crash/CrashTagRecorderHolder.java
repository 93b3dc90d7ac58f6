/*
 * Holds the single CrashTagRecorder, which is created when this class is first used.
 */
package com.ixreza.crash;

final class CrashTagRecorderHolder {
  static final CrashTagRecorder instance = new CrashTagRecorder((byte) 0);
}
