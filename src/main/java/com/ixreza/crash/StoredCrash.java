/*
 * One crash record read back from preferences. key is the preferences key, which is the crash id.
 * bytes is the Base64-decoded gzip payload. time is the save time in milliseconds, which
 * getUserCrashLogs uses to expire old entries.
 */
package com.ixreza.crash;

import java.util.Arrays;

final class StoredCrash {
  byte[] bytes;

  String key;

  long time;

  public StoredCrash(UserCrashStore userCrashStore, String paramString, byte[] paramArrayOfbyte, long paramLong) {
    this.key = paramString;
    this.bytes = paramArrayOfbyte;
    this.time = paramLong;
  }

  @Override
  public final String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("UserCrash{mKey='");
    stringBuilder.append(this.key);
    stringBuilder.append('\'');
    stringBuilder.append(", mCrashByte=");
    // Prints every payload byte, so the string grows with the compressed crash size.
    stringBuilder.append(Arrays.toString(this.bytes));
    stringBuilder.append(", mTime=");
    stringBuilder.append(this.time);
    stringBuilder.append('}');
    return stringBuilder.toString();
  }
}
