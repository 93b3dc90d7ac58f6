package com.ixreza.dispatch;

/**
 * Owner type of DescendingLongComparator; it keeps nothing.
 */
final class TimestampIndex {
}
