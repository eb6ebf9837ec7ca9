/*
 * Stand-in for UML2's org.eclipse.uml2.uml.edit.providers.UMLResourceItemProviderAdapterFactory: the item provider
 * adapter factory of resources and resource sets that hold UML models; EMF.Edit's resource item providers serve them.
 */
package org.eclipse.uml2.uml.edit.providers;

import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;

public class UMLResourceItemProviderAdapterFactory extends ResourceItemProviderAdapterFactory {
}
