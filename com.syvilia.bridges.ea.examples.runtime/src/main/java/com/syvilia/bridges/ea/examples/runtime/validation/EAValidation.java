package com.syvilia.bridges.ea.examples.runtime.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that can be added to a method to make it a validation rule.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface EAValidation {
	// An error unless stated otherwise.
	Severity severity() default Severity.error;
	// Ids are resolved together with the rule's declaring class. An empty array means the rule
	// offers no quickfix.
	String[] quickfix() default {};
}
