package com.syvilia.bridges.ea.examples.runtime.internal.natures;

@SuppressWarnings("restriction")
public class EABridgeCodegenNature extends AbstractEABridgeNature {
	
	/**
	 * Id of the nature for projects containing code generators
	 */
	public static final String NATURE_ID = 
			"com.syvilia.bridges.ea.examples.runtime.codegen.nature";
	
	/**
	 * Registers this nature with the code generator builder id.
	 */
	public EABridgeCodegenNature() {
		super("com.syvilia.bridges.ea.examples.runtime.codegen.builder");
	}
}
