/*
 * Queue element that CrashEventQueue.offerEvent creates for each accepted event.
 */
package com.ixreza.crash;

class PendingCrash
{
  PendingCrash(CrashEventQueue queue) {}
}
