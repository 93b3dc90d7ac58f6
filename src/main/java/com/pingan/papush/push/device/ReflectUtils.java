/*
 * Reflection helpers that look up classes and methods by name and invoke them, logging each
 * failure and returning null instead of throwing.
 */
package com.pingan.papush.push.device;

import com.pingan.papush.base.PushLog;

import java.lang.reflect.Method;

public class ReflectUtils {

	private static void logError(Throwable t){
		PushLog.error("PAPush.ReflectUtils", "error: "+t.toString());
	}
	
	/**
	 * Returns null, after logging, when the class cannot be found; classExists relies on this
	 * null.
	 */
	public static Class<?> forName(String className) {
		Class<?> cls = null;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			logError(e);
		}
		return cls;
	}

	public static boolean classExists(String className) {
		return forName(className) != null;
	}
	
	/**
	 * getDeclaredMethod finds only methods declared on that exact class, not inherited ones; a
	 * missing class, a missing method or any other error yields null.
	 */
	public static Method getMethod(String className, String methodName,
			Class<?>... parameterTypes) {
		Method method = null;
		try {
			Class<?> cls = forName(className);
			if (cls != null) {
				method = cls.getDeclaredMethod(methodName, parameterTypes);
			}
		} catch (Throwable e) {
			logError(e);
		}
		return method;
	}
	
	/**
	 * A null method yields null without logging. setAccessible lets private methods be called;
	 * anything thrown, including by the target method, is logged and turned into null, so a null
	 * result can mean a void method or a failure.
	 */
	public static Object invokeMethod(Method method, Object receiver, Object... args) {
		Object ret = null;
		if (method != null) {
			try {
				method.setAccessible(true);
				ret = method.invoke(receiver, args);
			} catch (Throwable e) {
				logError(e);
			}
		}
		return ret;
	}
	
}
