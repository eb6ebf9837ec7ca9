/*
 * Element adapter for final states that listens to annotations, owned comments, the name and the
 * state invariant, with a static lookup of this adapter on an object.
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

public class EAFinalStateAdapter extends AbstractEAElementAdapter {

	/**
	 * Constants encoding the contained features that should trigger
	 * a notification.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays
					.asList(EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
							UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
							UMLPackage.Literals.NAMED_ELEMENT__NAME,
							UMLPackage.Literals.STATE__STATE_INVARIANT)));

	/**
	 * Hands the shared immutable feature set to the superclass, so every instance listens to the
	 * same features.
	 */
	public EAFinalStateAdapter(EAFactoryContext context,
			Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * Returns null for null input or when the object carries no adapter of this class.
	 */
	public static EAFinalStateAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		return (EAFinalStateAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EAFinalStateAdapter.class);
	}
}
