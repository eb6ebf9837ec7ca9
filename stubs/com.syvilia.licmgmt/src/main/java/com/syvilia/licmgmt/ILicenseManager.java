/*
 * Stand-in for the license management library: the license state of one feature.
 */
package com.syvilia.licmgmt;

import com.xformation.lmx.LmxStatus;

public interface ILicenseManager {

	boolean isCheckedOut();

	boolean isAcquireRequested();

	LmxStatus acquire();

	String getStatusMessage();

	boolean isTrial();
}
