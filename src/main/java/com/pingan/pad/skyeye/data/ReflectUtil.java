/*
 * Wraps Java reflection so callers can probe for classes, methods and constructors that may be
 * absent at runtime and pass what they find on to newInstance or invoke. getMethod and
 * invokeMethod only forward to loadMethod and invoke.
 */
package com.pingan.pad.skyeye.data;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection lookups and calls; each gives null instead of throwing.
 */
public class ReflectUtil {

    /**
     * Class.forName also initializes the class, so a missing class and a failing static
     * initializer both come back as null.
     */
    public static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Method loadMethod(Class<?> klass, String name, Class<?>... parameterTypes) {
        try {
            // getDeclaredMethod finds only methods declared on klass itself, not inherited ones,
            // and setAccessible lets private ones be called. A null klass throws inside the try
            // and so also gives null.
            Method method = klass.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }

    public static Method getMethod(Class<?> klass, String name, Class<?>... parameterTypes) {
        return loadMethod(klass, name, parameterTypes);
    }

    public static Method getMethodByClassName(String className, String name, Class<?>... parameterTypes) {
        Class<?> klass = loadClass(className);
        return klass == null ? null : loadMethod(klass, name, parameterTypes);
    }

    public static Constructor<?> getConstructor(Class<?> klass, Class<?>... parameterTypes) {
        try {
            Constructor<?> constructor = klass.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor;
        } catch (Throwable t) {
            return null;
        }
    }

    public static Object newInstance(Constructor<?> constructor, Object... args) {
        try {
            return constructor.newInstance(args);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Object invoke(Method method, Object target, Object... args) {
        try {
            // A null result can mean a failure, a null return value or a void method, and the
            // caller cannot tell them apart. A static method takes a null target.
            return method.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Object invokeMethod(Method method, Object target, Object... args) {
        return invoke(method, target, args);
    }
}
