/*
 * Mutable holder for a tag value that starts empty and is set by CrashTagRecorder.setTag.
 */
package com.ixreza.crash;

final class CrashTag {
  String value = "";

  CrashTag(CrashTagRecorder recorder) {}
}
