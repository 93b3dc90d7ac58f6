/*
 * Queue element that CrashLogQueue.offerLog builds from a timestamp, a tag and a text.
 */
package com.ixreza.crash;

final class CrashLogEntry {
  CrashLogEntry(CrashLogQueue queue, long now, String tag, String log) {}
}
