/*
 * Answers the "isWorkspaceResource" property test by unwrapping the receiver as an EObject, a
 * Resource or an IFile, in that order.
 */
package com.syvilia.bridges.ea.core.ui.internal.utils;

import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

public class WorkspaceResourceTester extends PropertyTester {
	
	private static final String IS_WORKSPACE_RESOURCE_PROPERTY = "isWorkspaceResource"; //$NON-NLS-1$

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if(!IS_WORKSPACE_RESOURCE_PROPERTY.equals(property)) {
			return false;
		}
		
		EObject element = SelectionUtil.unwrap(receiver, EObject.class);
		if(element != null) {
			Resource resource = element.eResource();
			// isPlatform accepts any URI with the platform scheme, not only platform:/resource; an
			// element with no resource gives false.
			return resource != null && resource.getURI() != null && resource.getURI().isPlatform();
		}
		Resource resource = SelectionUtil.unwrap(receiver, Resource.class);
		if(resource != null) {
			return resource.getURI() != null && resource.getURI().isPlatform();
		}
		IFile file = SelectionUtil.unwrap(receiver, IFile.class);
		if(file != null) {
			// Any file unwrapped from the receiver counts as a workspace resource.
			return true;
		}
		return false;
	}

}
