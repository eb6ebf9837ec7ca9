/*
 * Connector adapter for UML transitions that only declares the ten features it listens to:
 * annotations, comments, owned rules, effect, trigger, name, kind, guard, source and target. All
 * change handling comes from the inherited connector adapter, and adapt looks up the instance
 * attached to a model object.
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

public class EATransitionAdapter extends AbstractEAConnectorAdapter {

	
	/**
	 * Built once, cannot be modified, and passed to the superclass constructor as the listened
	 * features.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(
					Arrays.asList(
					/*
					 * Listen to the following features in order to save
					 * transition related mimic elements.
					 */
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.NAMESPACE__OWNED_RULE,
					UMLPackage.Literals.TRANSITION__EFFECT,
					UMLPackage.Literals.TRANSITION__TRIGGER,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.TRANSITION__KIND,
					UMLPackage.Literals.TRANSITION__GUARD,
					UMLPackage.Literals.TRANSITION__SOURCE,
					UMLPackage.Literals.TRANSITION__TARGET
					
					)));
	
public EATransitionAdapter(EAFactoryContext context, Element umlElement) {
		super(context, umlElement, LISTENER_FEATURES);
	}

/**
 * A null notifier gives null; otherwise the result is the attached EATransitionAdapter, or null if
 * none is found.
 */
public static EATransitionAdapter adapt(EObject notifier) {
	if(notifier == null){ return null; }
	return (EATransitionAdapter) EcoreUtil.getAdapter(notifier.eAdapters(), EATransitionAdapter.class);
}


}
