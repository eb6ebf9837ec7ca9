/*
 * Accepts only UML elements stored in a resource whose URI is an EA URI inside a workspace project
 * that carries the validation nature. selects rejects non-elements and objects without a resource,
 * then isValidUri checks the URI step by step.
 */
package com.syvilia.bridges.ea.examples.runtime.internal.validation;

import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.internal.utils.ProjectNatureHelper;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.validation.model.IClientSelector;
import org.eclipse.uml2.uml.Element;

/**
 * A selector that returns <code>true</code> when the object is an UML element of an EA project
 * resource.
 * 
 */
public class ValidationRulesClientSelector implements IClientSelector {

	@Override
	public boolean selects(Object object) {
		if (!(object instanceof Element) || ((EObject) object).eResource() == null)
			return false;
		
		if (!isValidUri(((EObject) object).eResource().getURI()))
			return false;
		
		return true;
	}
	
	private boolean isValidUri(URI uri) {
		// only consider uml elements that are persisted in resources
		if (uri == null)
			return false;
		
		// only consider ea resources
		if (uri.fileExtension() == null || !EAResourceUtils.isEaUri(uri))
			return false;
		
		// Normalizing applies URI mappings so that a platform resource URI can be recognised; any
		// other scheme, such as a plain file URI, is rejected.
		final URI normalizedUri = URIConverter.INSTANCE.normalize(uri.trimFragment());
		if (!normalizedUri.isPlatformResource())
			return false;
		
		// Looks up the workspace member for the decoded platform path; a file that is not in the
		// workspace yields null and is rejected.
		final IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember( normalizedUri.toPlatformString(true) );
		if (resource == null || !ProjectNatureHelper.hasNature(resource.getProject(), "com.syvilia.bridges.ea.examples.runtime.validation.nature"))
			return false;
		
		return true;
	}

}
