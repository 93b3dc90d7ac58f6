/*
 * Receives a permission, its rationale flag and a NextAction to report to.
 */
package com.pingan.datalib.permissionutil;

public interface RequestPermissionRationalListener {
	public void onRequestPermissionRational(String permission,
			boolean shouldShowRequestPermissionRationale, NextAction nextAction);

}
