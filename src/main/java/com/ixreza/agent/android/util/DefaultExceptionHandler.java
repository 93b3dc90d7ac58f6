/*
 * Uncaught-exception handler that only prints the stack trace; its single instance comes from
 * InstanceHolder through the package-private byte constructor.
 */
package com.ixreza.agent.android.util;

/**
 * 默认异常类
 */
final class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	DefaultExceptionHandler(byte b) {
		this();
	}

	// 单例模式，只允许有一个类实例对象
	private DefaultExceptionHandler() {
	}

	/**
	 * 获得一个默认异常类
	 * 
	 * @return 默认异常类
	 */
	public static DefaultExceptionHandler getInstance() {
		return InstanceHolder.INSTANCE;
	}

	@Override
	public final void uncaughtException(Thread t, Throwable e) {
		e.printStackTrace();
	}
}
