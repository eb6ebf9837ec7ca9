/*
 * Extends the UML resource item provider factory so it also claims the package holding
 * EAResourceImpl and any Resource or ResourceSet.
 */
package com.syvilia.bridges.ea.uml.internal.factories;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.edit.providers.UMLResourceItemProviderAdapterFactory;

public class EAResourceItemProviderAdapterFactory extends UMLResourceItemProviderAdapterFactory {

	private static final Package RESOURCE_IMPL_PACKAGE = EAResourceImpl.class.getPackage();
	private static final Package RESOURCE_PACKAGE = EAResourceImpl.class.getPackage();

	@Override
	public boolean isFactoryForType(Object type) {
		// Package objects are compared by identity, then instanceof is checked, then the inherited
		// supportedTypes set; any other type is refused.
		if (type == RESOURCE_PACKAGE || type == RESOURCE_IMPL_PACKAGE
				|| type instanceof Resource || type instanceof ResourceSet
				|| supportedTypes.contains(type)) {
			return true;
		}
		return false;
	}
}
