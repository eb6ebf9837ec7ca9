package com.syvilia.bridges.ea.core.internal.utils;

import com.syvilia.bridges.ea.core.internal.lic.LHelper;

/** Small utility to provide infos about the underlying license. */
public class LInfo {
	
	/** Returns the representation of the license V version as string. */
	public static String isV() {
		// Passes true to LHelper.isV and returns its string unchanged.
		return LHelper.isV(true);
	}
	
	/** True if the underlying license is a T license. */
	public static boolean isT() {
		return LHelper.isT();
	}

}
