package com.syvilia.bridges.ea.uml.ui.internal.quickfixes;

import com.syvilia.bridges.ea.core.EAResource;

/**
 * Variant of IEAQuickFix that edits a loaded EAResource instead of the database; any exception
 * from the fix reaches the caller.
 */
public interface IEAModelQuickFix extends IEAQuickFix {
	
	/**
	 * Perform the fix by altering the EAResource
	 * @param eaResource EAResource instance
	 * @param sourceId Source element guid
	 * @param targetId Target element guid (optional)
	 * @param targetType Target element type (optional)
	 * @param targetAlias Target element alias (optional)
	 * @return true if successfully fixed, false otherwise
	 * @throws Exception Generic model fix errors
	 */
	boolean fix(EAResource eaResource, String sourceId, String targetId, String targetType, String targetAlias) throws Exception;
	
}
