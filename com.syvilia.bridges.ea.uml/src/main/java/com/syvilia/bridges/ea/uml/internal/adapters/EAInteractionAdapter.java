/*
 * Adapts a UML interaction through the element-adapter base. Unlike the other adapters here, its
 * constructor does not pick its own features: the caller supplies the set. The static
 * eleven-feature set covers fragments, lifelines, messages, owned rules, pre- and postconditions,
 * the specification and covered lifelines, and same-package callers can pass it in. The adapt
 * method finds an existing adapter of this class on a model object.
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

public class EAInteractionAdapter extends AbstractEAElementAdapter {

	/**
	 * The set is package-private and unmodifiable, and it reaches the superclass only if the code
	 * that constructs this adapter passes it in.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.INTERACTION__FRAGMENT,
					UMLPackage.Literals.INTERACTION__LIFELINE,
					UMLPackage.Literals.INTERACTION__MESSAGE,
					UMLPackage.Literals.NAMESPACE__OWNED_RULE,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.BEHAVIOR__POSTCONDITION,
					UMLPackage.Literals.BEHAVIOR__PRECONDITION,
					UMLPackage.Literals.BEHAVIOR__SPECIFICATION,
					UMLPackage.Literals.INTERACTION_FRAGMENT__COVERED)));

	/**
	 * Constructor for UMLInteraction/UMLBehavior -> Interaction adapter
	 */
	public EAInteractionAdapter(EAFactoryContext context,
			Element adaptedElement, Set<EStructuralFeature> listenerFeatures) {
		// Whatever set the caller gives goes straight to the superclass. Passing a different set
		// changes what this instance works with and leaves the static set untouched.
		super(context, adaptedElement, listenerFeatures);

	}

	/**
	 * Returns null for null input, and also when no attached adapter is for this class.
	 */
	static public EAInteractionAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAInteractionAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EAInteractionAdapter.class);

	}

}
