/*
 * Stand-in for the licence management library: the entry point that hands out licence managers.
 * INSTANCE talks to a licence server stand-in that refuses every request; nothing switches it.
 */
package com.syvilia.licmgmt;

import java.util.List;

public interface IEclipseLicenseService {

	IEclipseLicenseService INSTANCE = new RefusingLicenseService();

	ILicenseManager getLicenseManager(String featureCode, String version, List<String> searchPaths) throws LicenseException;

	IEclipseLicenseManager getLicenseManager(String featureCode, String version) throws LicenseException;
}
