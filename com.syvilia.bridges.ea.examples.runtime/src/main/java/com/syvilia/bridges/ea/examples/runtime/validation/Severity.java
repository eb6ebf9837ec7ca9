package com.syvilia.bridges.ea.examples.runtime.validation;

/**
 * Severities available for validation rules
 * 
 */
public enum Severity {
	/**
	 * warning maps to IStatus.WARNING; every other value maps to IStatus.ERROR.
	 */
	error, warning;
}
