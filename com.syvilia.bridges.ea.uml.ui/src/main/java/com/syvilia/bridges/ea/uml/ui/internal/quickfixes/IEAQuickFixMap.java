package com.syvilia.bridges.ea.uml.ui.internal.quickfixes;

import java.util.HashMap;
import java.util.Map;

/**
 * This interface defines a map of the available EA quickfixes
 * To make a fix available add it here.
 *
 */
public interface IEAQuickFixMap {
	
	/**
	 * Values are classes typed by IEAQuickFix, so database and model fixes both fit under one
	 * string key each.
	 */
	Map<String, Class<? extends IEAQuickFix>> QUICKFIXES = new HashMap<String, Class<? extends IEAQuickFix>>(){{
		// add possible fixes here
		put("brokenTypeUnsetRef", FixBrokenTypeUnsetRef.class);
		put("brokenTypeSelectElement", FixBrokenTypeSelectElement.class);
		put("invalidNameRemoveLineBreaks", FixInvalidNameRemoveLineBreaks.class);

	}}; 
	
}
