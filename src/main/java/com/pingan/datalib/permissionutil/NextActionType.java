/*
 * The three values a NextAction callback can receive: IGNORE, NEXT and STOP.
 */
package com.pingan.datalib.permissionutil;

public enum NextActionType {
	IGNORE, NEXT, STOP;
}
