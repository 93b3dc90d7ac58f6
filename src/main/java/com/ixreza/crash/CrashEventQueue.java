/*
 * Keeps a thread-safe queue of pending events. offerEvent takes only a non-null, non-empty name,
 * adds a PendingCrash tied to this queue and returns the result of the offer. A null or empty name
 * returns false and adds nothing.
 */
package com.ixreza.crash;

import com.ixreza.core.AgentConfig;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class CrashEventQueue extends CrashCollector
{
  private Queue<PendingCrash> queue = new ConcurrentLinkedQueue();

  CrashEventQueue(byte marker) {
    this();
  }

  private CrashEventQueue() {}

  final boolean offerEvent(String name, String attrs, Map<String, Object> attributes) {
    if (name != null && name.length() > 0) {
      PendingCrash pe = new PendingCrash(this);
      AgentConfig.nowMillis();
      return this.queue.offer(pe);
    }
    return false;
  }
}
