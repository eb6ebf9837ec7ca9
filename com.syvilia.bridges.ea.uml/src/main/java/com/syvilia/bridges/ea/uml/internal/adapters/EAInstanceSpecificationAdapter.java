/*
 * Adapts a UML instance specification through the element-adapter base with six features:
 * annotations, owned comments, slots, name, visibility and classifiers. The static adapt method
 * finds an adapter of this class that is already attached to a model object.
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

public class EAInstanceSpecificationAdapter extends AbstractEAElementAdapter {

	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.INSTANCE_SPECIFICATION__SLOT,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
					UMLPackage.Literals.INSTANCE_SPECIFICATION__CLASSIFIER)));

	/**
	 * Constructor for UMLInstanceSpecification -> Instance adapter
	 */
	public EAInstanceSpecificationAdapter(EAFactoryContext context,
			Element adaptedElement) {
		// Every instance of this adapter gets the same shared static set, so all of them work with
		// the same six features.
		super(context, adaptedElement, LISTENER_FEATURES);

	}

	/**
	 * A null input yields null without reading eAdapters. A non-null object with no matching
	 * adapter also yields null.
	 */
	static public EAInstanceSpecificationAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAInstanceSpecificationAdapter) EcoreUtil.getAdapter(
				object.eAdapters(), EAInstanceSpecificationAdapter.class);

	}
}
