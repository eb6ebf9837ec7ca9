package com.syvilia.bridges.ea.examples.runtime.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that must be added to a method to make it a quickfix for a validation rule.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface Quickfix {
	// Matched against the ids listed in EAValidation.quickfix.
	String id();
	String label();
}
