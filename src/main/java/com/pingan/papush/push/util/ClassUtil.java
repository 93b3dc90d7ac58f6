/*
 * Checks by name whether a class exists; both methods give ReflectUtils.classExists's answer.
 */
package com.pingan.papush.push.util;

import com.pingan.papush.push.device.ReflectUtils;

public class ClassUtil {

    public static boolean classExists(String className) {
        return ReflectUtils.classExists(className);
    }

    public static boolean isClassAvailable(String className) {
        return classExists(className);
    }
}
