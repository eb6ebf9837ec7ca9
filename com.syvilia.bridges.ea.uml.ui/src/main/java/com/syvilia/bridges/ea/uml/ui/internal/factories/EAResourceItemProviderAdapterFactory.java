/*
 * Widens the inherited UML resource item-provider factory so that it also claims the package of
 * EAResourceImpl, any EMF Resource or ResourceSet, and every type already listed in the inherited
 * supportedTypes.
 */
package com.syvilia.bridges.ea.uml.ui.internal.factories;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.edit.providers.UMLResourceItemProviderAdapterFactory;

public class EAResourceItemProviderAdapterFactory extends UMLResourceItemProviderAdapterFactory {
	
	private static final Package RESOURCE_IMPL_PACKAGE = EAResourceImpl.class.getPackage();
	private static final Package RESOURCE_PACKAGE = EAResourceImpl.class.getPackage();

	@Override
	public boolean isFactoryForType(final Object type) {
		// One match is enough, and Resource and ResourceSet are tested with instanceof, so their
		// subclasses count as supported too.
		if ((type == RESOURCE_PACKAGE) || (type == RESOURCE_IMPL_PACKAGE)
				|| (type instanceof Resource) || (type instanceof ResourceSet)
				|| supportedTypes.contains(type)) {
			return true;
		}
		return false;
	}

}
