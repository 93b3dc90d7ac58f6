/*
 * Orders Long values from largest to smallest by comparing the second argument with the first, and
 * treats a null on either side as equal.
 */
package com.ixreza.dispatch;

import java.util.Comparator;

final class DescendingLongComparator implements Comparator<Long> {
  // Comparator to sort in order descending
  DescendingLongComparator(TimestampIndex owner) {
  }

  @Override
  public final int compare(Long paramLong1, Long paramLong2) {
    if (paramLong1 != null && paramLong2 != null)
      return paramLong2.compareTo(paramLong1);
    else
      return 0;
  }
}
