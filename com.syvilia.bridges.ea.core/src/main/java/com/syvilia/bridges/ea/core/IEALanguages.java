package com.syvilia.bridges.ea.core;

import java.util.Set;

/**
 * Contributed through EXTENSION_POINT_ID and supplies the EA languages it supports.
 */
public interface IEALanguages {
	/**
	 * The id of the extension-point which can be used to
	 * plugin a particular IEALanguages implementation.
	 */
	final static String EXTENSION_POINT_ID =
			"com.syvilia.bridges.ea.core.eaLanguages";
	Set<String> getSupportedEALanguages();
}
