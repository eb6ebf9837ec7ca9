/*
 * Stand-in for the license management library: the checked error of license look-ups.
 */
package com.syvilia.licmgmt;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
