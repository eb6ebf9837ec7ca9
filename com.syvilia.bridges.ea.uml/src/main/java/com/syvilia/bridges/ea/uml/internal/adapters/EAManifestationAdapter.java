/*
 * Adapts a UML manifestation as a connector through the connector-adapter base. It uses six
 * features: annotations, owned comments, name, the dependency's clients and suppliers, and the
 * utilized element. The adapt method finds an adapter of this class that is already attached to a
 * model object.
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

public class EAManifestationAdapter extends AbstractEAConnectorAdapter {

	/**
	 * Client and supplier come from Dependency, while utilizedElement is the manifestation's own
	 * feature. The set is unmodifiable once built.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.DEPENDENCY__CLIENT,
					UMLPackage.Literals.DEPENDENCY__SUPPLIER,
					UMLPackage.Literals.MANIFESTATION__UTILIZED_ELEMENT)));

	/**
	 * Constructor for UMLManifestation -> Realization adapter
	 */
	public EAManifestationAdapter(EAFactoryContext context,
			Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);

	}

	/**
	 * A null object yields null, and so does an object with no adapter for this class.
	 */
	static public EAManifestationAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAManifestationAdapter) EcoreUtil.getAdapter(
				object.eAdapters(), EAManifestationAdapter.class);

	}
}
