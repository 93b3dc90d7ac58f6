/*
 * Accepts a file name only when it starts with "kytomb_" and ends with one of the suffixes given
 * at construction; the directory argument is ignored.
 */
package com.ixreza.agent.android.crash.so;

import java.io.File;
import java.io.FilenameFilter;

final class KytombFileFilter implements FilenameFilter
{
  private String[] suffixes;

  KytombFileFilter(String[] suffixes)
  {
    this.suffixes = suffixes;
  }

  @Override
  public final boolean accept(File paramFile, String paramString)
  {
    if (!paramString.startsWith("kytomb_"))
    {
      return false;
    }
    String[] arrayOfString = this.suffixes;
    // An empty suffix array rejects every name, even one with the right prefix.
    for (String suffix : arrayOfString)
    {
      if (paramString.endsWith(suffix))
      {
        return true;
      }
    }
    return false;
  }
}
