/*
 * Adapts a UML interface realization as a connector through the connector-adapter base. It uses
 * six features: annotations, owned comments, name, the dependency's clients and suppliers, and the
 * realized contract. The adapt method finds the adapter of this class that is already attached to
 * a model object.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class EAInterfaceRealizationAdapter extends AbstractEAConnectorAdapter {
	/**
	 * Client and supplier come from the Dependency metaclass, while contract belongs to
	 * InterfaceRealization itself. The set is fixed once built.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(
					Arrays.asList(
							EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
							UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
							UMLPackage.Literals.NAMED_ELEMENT__NAME,
							UMLPackage.Literals.DEPENDENCY__CLIENT,
							UMLPackage.Literals.DEPENDENCY__SUPPLIER,
							UMLPackage.Literals.INTERFACE_REALIZATION__CONTRACT)));

	/**
	 * Constructor for UMLInterfaceRealization -> InterfaceRealization adapter
	 */
	public EAInterfaceRealizationAdapter(EAFactoryContext context,
			Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);

	}

	/**
	 * Returns null for null input. Otherwise it returns the first attached adapter that reports
	 * being for this class, or null if there is none.
	 */
	static public EAInterfaceRealizationAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAInterfaceRealizationAdapter) EcoreUtil.getAdapter(
				object.eAdapters(), EAInterfaceRealizationAdapter.class);

	}

}
