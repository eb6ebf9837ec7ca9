/*
 * Declares the project nature for projects containing quick fixes and hands the validation builder
 * id to the shared base nature's constructor.
 */
package com.syvilia.bridges.ea.examples.runtime.internal.natures;

@SuppressWarnings("restriction")
public class EABridgeValidationNature extends AbstractEABridgeNature {
	
	/**
	 * Id of the nature for projects containing quickfixes
	 */
	public static final String NATURE_ID = 
			"com.syvilia.bridges.ea.examples.runtime.validation.nature";
	
	public EABridgeValidationNature() {
		super("com.syvilia.bridges.ea.examples.runtime.validation.builder");
	}
}
