/*
 * Holds the single UserActionTracker that getInstance returns.
 */
package com.ixreza.useraction;

final class UserActionTrackerHolder {
	final static UserActionTracker instance = new UserActionTracker();
}
