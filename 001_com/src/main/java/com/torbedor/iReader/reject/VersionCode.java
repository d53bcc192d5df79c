/*
 * Marks a type, method or field with an integer version code. It is kept in class files and listed
 * in generated docs, but it cannot be read through runtime reflection.
 */
package com.torbedor.iReader.reject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.CLASS)
public @interface VersionCode {
	/**
	 * The version code of the annotated element.
	 */
	int value() default 14091953;
}
