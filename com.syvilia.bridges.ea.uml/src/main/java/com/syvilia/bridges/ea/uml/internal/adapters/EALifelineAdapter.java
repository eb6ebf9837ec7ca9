/*
 * Adapts a UML lifeline through the element-adapter base with six features: annotations, owned
 * comments, name, the fragments that cover it, its decomposition and the element it represents.
 * The adapt method finds the adapter of this class that is already attached to a model object.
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

public class EALifelineAdapter extends AbstractEAElementAdapter {

	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.LIFELINE__COVERED_BY,
					UMLPackage.Literals.LIFELINE__DECOMPOSED_AS,
					UMLPackage.Literals.LIFELINE__REPRESENTS)));

	/**
	 * Constructor for UMLLifeline -> Lifeline adapter
	 */
	public EALifelineAdapter(EAFactoryContext context, Element adaptedElement) {
		// Passes the shared static set, so all lifeline adapters use the same features.
		super(context, adaptedElement, LISTENER_FEATURES);

	}

	/**
	 * Returns null when the object is null or carries no adapter for this class.
	 */
	static public EALifelineAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EALifelineAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EALifelineAdapter.class);

	}
}
