/*
 * Holds the single UserCrashStore, which is created when this class is first used.
 */
package com.ixreza.crash;

final class UserCrashStoreHolder {
  static final UserCrashStore instance = new UserCrashStore((byte) 0);
}
