/*
 * Stand-in for the license management library: the service behind IEclipseLicenseService.INSTANCE.
 * It hands out managers of a license server stand-in that refuses every request. There is no
 * setting, file, property or environment variable that makes it grant a license.
 */
package com.syvilia.licmgmt;

import com.xformation.lmx.LmxStatus;

import java.util.List;

final class RefusingLicenseService implements IEclipseLicenseService {

	@Override
	public ILicenseManager getLicenseManager(String featureCode, String version, List<String> searchPaths) throws LicenseException {
		return getLicenseManager(featureCode, version);
	}

	@Override
	public IEclipseLicenseManager getLicenseManager(String featureCode, String version) throws LicenseException {
		if (featureCode == null || featureCode.trim().isEmpty()) {
			throw new LicenseException("No license feature code given");
		}
		return new RefusingLicenseManager(featureCode, version);
	}

	private static final class RefusingLicenseManager implements IEclipseLicenseManager {
		private final String feature;
		private boolean acquireRequested;

		RefusingLicenseManager(String featureCode, String version) {
			this.feature = featureCode + (version == null ? "" : " " + version);
		}

		@Override
		public boolean isCheckedOut() {
			return false;
		}

		@Override
		public synchronized boolean isAcquireRequested() {
			return acquireRequested;
		}

		@Override
		public synchronized LmxStatus acquire() {
			acquireRequested = true;
			return LmxStatus.LMX_SERVER_UNAVAILABLE;
		}

		@Override
		public String getStatusMessage() {
			return "No license server is available: the license server stand-in refuses every request (feature '" + feature + "')";
		}

		@Override
		public boolean isTrial() {
			return false;
		}
	}
}
