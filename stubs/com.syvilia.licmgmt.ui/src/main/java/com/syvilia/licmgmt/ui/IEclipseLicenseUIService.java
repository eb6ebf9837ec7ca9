/*
 * Stand-in for the license management UI library: the entry point for license dialogs.
 */
package com.syvilia.licmgmt.ui;

import com.syvilia.licmgmt.IEclipseLicenseManager;

public interface IEclipseLicenseUIService {

	IEclipseLicenseUIService INSTANCE = new LicenseUIService();

	/** Tells the user why the license is not valid. */
	void openHandleInvalidLicenseDialog(IEclipseLicenseManager licenseManager);
}
