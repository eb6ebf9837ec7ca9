/*
 * Answers the "isEAConnected" property test for receivers that unwrap to an EObject, leaving the
 * decision to EAResourceUtils.isEAConnectedElement.
 */
package com.syvilia.bridges.ea.core.ui.internal.utils;

import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.emf.ecore.EObject;

public class EAConnectedPropertyTester extends PropertyTester {
	
	private static final String IS_EA_CONNECTED_PROPERTY = "isEAConnected"; //$NON-NLS-1$

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		EObject obj = SelectionUtil.unwrap(receiver, EObject.class);
		// Any other property name, or a receiver with no EObject, yields false; args and
		// expectedValue are not consulted.
		if(obj != null && IS_EA_CONNECTED_PROPERTY.equals(property)) {
			return EAResourceUtils.isEAConnectedElement(obj);
		}
		return false;
	}

}
