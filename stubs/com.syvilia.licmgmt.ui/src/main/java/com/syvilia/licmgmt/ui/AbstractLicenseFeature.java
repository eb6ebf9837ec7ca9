/*
 * Stand-in for the license management UI library: describes one licensed product feature.
 */
package com.syvilia.licmgmt.ui;

public abstract class AbstractLicenseFeature {

	public AbstractLicenseFeature() {
	}

	public abstract String getProductName();

	public abstract String getFeatureName();

	public abstract String getLicenseFeatureId();

	public abstract String getMinimalRequiredLicenseVersion();

	public abstract String getFeatureUrl();
}
