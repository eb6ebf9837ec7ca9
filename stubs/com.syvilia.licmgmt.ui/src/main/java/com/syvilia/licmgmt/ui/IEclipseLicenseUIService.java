/*
 * Stand-in for the licence management UI library: the entry point for licence dialogs.
 */
package com.syvilia.licmgmt.ui;

import com.syvilia.licmgmt.IEclipseLicenseManager;

public interface IEclipseLicenseUIService {

	IEclipseLicenseUIService INSTANCE = new LicenseUIService();

	/** Tells the user why the licence is not valid. */
	void openHandleInvalidLicenseDialog(IEclipseLicenseManager licenseManager);
}
