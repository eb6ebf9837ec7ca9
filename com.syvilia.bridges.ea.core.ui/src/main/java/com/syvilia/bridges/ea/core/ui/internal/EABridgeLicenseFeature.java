/*
 * Supplies the fixed product name, feature name, license feature id and information page address
 * that the license manager base class uses, and requires a license version no lower than the core
 * bundle's own version.
 */
package com.syvilia.bridges.ea.core.ui.internal;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;

/**
 * Specifies the license properties used for UML EA-Bridge.
 */
public class EABridgeLicenseFeature extends AbstractLicenseFeature {

	@Override
	public String getProductName() {
		return "EA-Bridge";
	}

	@Override
	public String getFeatureName() {
		return "UML";
	}

	@Override
	public String getLicenseFeatureId() {
		return "syvilia_bridges_ea";
	}

	@Override
	public String getMinimalRequiredLicenseVersion() {
		return EABridgeActivator.getVersion();
	}

	@Override
	public String getFeatureUrl() {
		return "http://www.vendor.example/eabridge/";
	}

}
