/*
 * Keeps one current tag and queues it once it is confirmed. setTag creates the current tag if
 * there is none and overwrites its value. commitTag moves the tag into pendingTags only when the
 * given value equals the value that was set. Both methods lock the recorder, so a set and a commit
 * never interleave.
 */
package com.ixreza.crash;

import com.ixreza.core.AgentConfig;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class CrashTagRecorder extends CrashCollector {
  private Queue<CrashTag> pendingTags = new ConcurrentLinkedQueue();

  private Logger log = LogManager.getLogger();

  private CrashTag currentTag = null;

  CrashTagRecorder(byte marker) {
    this();
  }

  private CrashTagRecorder() {}

  final synchronized boolean commitTag(String value) {
    if (value != null && value.length() > 0) {
      // Committing before any setTag fails and queues nothing.
      if (this.currentTag == null)
        return false;
      if (!value.equals(this.currentTag.value)) {
        Logger logger = this.log;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(value);
        stringBuilder.append(" != ");
        stringBuilder.append(this.currentTag.value);
        // On a mismatch the warning reads "given != current", and the current tag is kept so a
        // later matching commit can still succeed.
        logger.warn(stringBuilder.toString());
        return false;
      }
      AgentConfig.nowMillis();
      boolean bool = this.pendingTags.offer(this.currentTag);
      // Cleared so that the next setTag starts a fresh tag instead of editing the one already
      // queued.
      this.currentTag = null;
      return bool;
    }
    return false;
  }

  final synchronized boolean setTag(String name, String value) {
    if (value != null && value.length() > 0) {
      if (this.currentTag == null)
        this.currentTag = new CrashTag(this);
      AgentConfig.nowMillis();
      this.currentTag.value = value;
      return true;
    }
    return false;
  }
}
