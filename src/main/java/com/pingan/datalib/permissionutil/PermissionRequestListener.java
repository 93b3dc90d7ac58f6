/*
 * Abstract callbacks for a request, giving either a cancelled string or a map of GrantResult
 * values.
 */
package com.pingan.datalib.permissionutil;

import java.util.Map;

public abstract class PermissionRequestListener {
	public abstract void onCancel(String permissions);

	public abstract void onGrant(Map<String, GrantResult> permissions);
}
