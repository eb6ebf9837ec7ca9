/*
 * Answers the "isRemoteEAModel" property test by unwrapping the receiver as an EObject, a Resource
 * or an IFile, in that order, and passing it to the matching remote check in EAResourceUtils.
 */
package com.syvilia.bridges.ea.core.ui.internal.utils;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

public class EARemoteModelPropertyTester extends PropertyTester {
	
	private static final String IS_REMOTE_EA_MODEL_PROPERTY = "isRemoteEAModel"; //$NON-NLS-1$

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if(!IS_REMOTE_EA_MODEL_PROPERTY.equals(property)) {
			return false;
		}
		
		EObject element = SelectionUtil.unwrap(receiver, EObject.class);
		EAAdapter adapter = EAAdapterImpl.adapt(element);
		// An EObject counts only when EAAdapterImpl adapts it; otherwise the receiver is tried as
		// a Resource and then as a file, and the first form that applies decides the answer.
		if(adapter != null) {
			return EAResourceUtils.isRemoteEaResource(element.eResource());
		}
		Resource resource = SelectionUtil.unwrap(receiver, Resource.class);
		if(resource != null) {
			return EAResourceUtils.isRemoteEaResource(resource);
		}
		IFile file = SelectionUtil.unwrap(receiver, IFile.class);
		if(file != null) {
			return EAResourceUtils.isRemoteEaFile(file);
		}
		return false;
	}

}
