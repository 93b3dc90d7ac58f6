/*
 * Marks methods that TraceAspect records after each call, storing the annotation's value as the
 * log label.
 */
package com.pingan.datalib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)//注解会在class中存在，运行时可通过反射获取
@Target(ElementType.METHOD)//目标是方法
public @interface CommonBehavior {

    String value();
}
