/*
 * Keeps a thread-safe queue of timestamped log entries. offerLog adds a CrashLogEntry only when
 * both the tag and the text are non-null, and otherwise returns false without adding anything.
 */
package com.ixreza.crash;

import com.ixreza.core.AgentConfig;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class CrashLogQueue extends CrashCollector {
  private Queue<CrashLogEntry> queue = new ConcurrentLinkedQueue();

  CrashLogQueue(byte marker) {
    this();
  }

  private CrashLogQueue() {}

  final boolean offerLog(String tag, String log) {
    return (tag != null && log != null) ? this.queue.add(new CrashLogEntry(this, AgentConfig.nowMillis(), tag, log)) : false;
  }
}
