/*
 * A callback through which a decision is passed on as a NextActionType.
 */
package com.pingan.datalib.permissionutil;

public interface NextAction {
	public void next(NextActionType actionType);
}
