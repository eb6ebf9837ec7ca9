/*
 * Connects a UML2 StateMachine to an Enterprise Architect state machine through the element
 * adapter base, which receives the feature set below. The static adapt helper retrieves an adapter
 * already attached to an object.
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

/**
 * Adapter on a UML2 StateMachine to sync to an Enterprise Architect state machine.
 */
public class EAStateMachineAdapter extends AbstractEAElementAdapter {

	/**
	 * Besides the common features (annotations, comments, rules, the abstract and leaf flags, name
	 * and visibility), it adds nested classifiers, the machine's regions, and its preconditions
	 * and postconditions.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS, UMLPackage.Literals.CLASS__NESTED_CLASSIFIER,

					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,

					UMLPackage.Literals.NAMESPACE__OWNED_RULE,

					UMLPackage.Literals.STATE_MACHINE__REGION,

					UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT, UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY, UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,

					UMLPackage.Literals.BEHAVIOR__POSTCONDITION, UMLPackage.Literals.BEHAVIOR__PRECONDITION)));

	public EAStateMachineAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * Only a lookup: a null input, or no matching adapter on the object's list, yields null.
	 */
	public static EAStateMachineAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		return (EAStateMachineAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAStateMachineAdapter.class);
	}
}
