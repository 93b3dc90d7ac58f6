/*
 * Runtime field annotation that names the database column, so reflection can read it.
 */
package com.pingan.datalib.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DbField {
	//字段名称
	String value();

}
