/*
 * Stand-in for the license management library: the entry point that hands out license managers.
 * INSTANCE talks to a license server stand-in that refuses every request; nothing switches it.
 */
package com.syvilia.licmgmt;

import java.util.List;

public interface IEclipseLicenseService {

	IEclipseLicenseService INSTANCE = new RefusingLicenseService();

	ILicenseManager getLicenseManager(String featureCode, String version, List<String> searchPaths) throws LicenseException;

	IEclipseLicenseManager getLicenseManager(String featureCode, String version) throws LicenseException;
}
