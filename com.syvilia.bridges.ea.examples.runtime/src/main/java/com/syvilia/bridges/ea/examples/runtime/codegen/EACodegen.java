package com.syvilia.bridges.ea.examples.runtime.codegen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method in this plug-in to be invoked, if the Java class file is compiled
 * by the plug-in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface EACodegen {

	/**
	 * Optional qualifier; empty by default.
	 */
	String value() default "";
}
