/*
 * Stand-in for the licence management library: the checked error of licence look-ups.
 */
package com.syvilia.licmgmt;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
