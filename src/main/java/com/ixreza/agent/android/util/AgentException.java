package com.ixreza.agent.android.util;

/**
 * 定制异常
 */
public final class AgentException extends Exception {
	/**
	 * Prefix for every message, e.g. "x" becomes "IxreZaAgentException : x".
	 */
	private static String PREFIX = "IxreZaAgentException : ";

	/**
	 * 使用默认异常类型并产生新的异常信息
	 * 
	 * @param message
	 *            异常信息
	 */
	public AgentException(String message) {
		super(PREFIX + message);
	}

}
