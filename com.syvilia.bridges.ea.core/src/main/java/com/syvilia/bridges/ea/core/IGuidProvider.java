package com.syvilia.bridges.ea.core;

import java.util.Comparator;

import org.eclipse.emf.ecore.EObject;

public interface IGuidProvider {
	final static String EXTENSION_POINT_ID =
			"com.syvilia.bridges.ea.core.guidProvider";
	/**
	 * Sorts the highest priority first. For example, priorities 5 and 1 give the 5 provider first.
	 */
	static final Comparator<? super IGuidProvider> COMPARATOR =
			(s1,s2)->s2.getPriority()-s1.getPriority();
	
	int getPriority();
	String getLabel();
	String createNewGuid(EObject elem);
	boolean isValidGuid(String guid);
}
