package com.pingan.datalib.permissionutil;

/**
 * 每个权限的申请结果；IGNORE 为申请理由回调选择了 NextActionType.IGNORE 而未申请
 */
public enum GrantResult {
	GRANT, DENIED, IGNORE;
}
