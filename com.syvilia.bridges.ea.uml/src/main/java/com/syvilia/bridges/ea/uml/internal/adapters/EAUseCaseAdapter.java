/*
 * Element adapter for UML use cases that declares six listened features: annotations, owned
 * behaviors, owned comments, owned rules, package imports and name. All save handling is left to
 * the element adapter base, and adapt returns the instance attached to a model object.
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

public class EAUseCaseAdapter extends AbstractEAElementAdapter {

	/**
	 * Shared unmodifiable set given to the superclass constructor as the features whose changes
	 * are passed on.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
			Arrays.asList(

					/*
					 * Listen to the following features in order to save use case
					 * related changes.
					 */

					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					
					UMLPackage.Literals.BEHAVIORED_CLASSIFIER__OWNED_BEHAVIOR,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.NAMESPACE__OWNED_RULE,
					UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,
					UMLPackage.Literals.NAMED_ELEMENT__NAME
					)));

	public EAUseCaseAdapter(EAFactoryContext context, Element umlElement) {
		super(context, umlElement, LISTENER_FEATURES);
	}

	/**
	 * Null for a null notifier or when no EAUseCaseAdapter is attached.
	 */
	public static EAUseCaseAdapter adapt(EObject notifier) {
		if(notifier == null){ return null; }
		return (EAUseCaseAdapter) EcoreUtil.getAdapter(notifier.eAdapters(), EAUseCaseAdapter.class);
	}
}
