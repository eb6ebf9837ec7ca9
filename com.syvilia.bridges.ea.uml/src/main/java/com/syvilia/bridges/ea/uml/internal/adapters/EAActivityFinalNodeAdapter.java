/*
 * Attaches to an activity final node and passes its base adapter seven features: annotations,
 * owned comments, the name, the leaf flag, and the node's incoming, outgoing and partition links.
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

public class EAActivityFinalNodeAdapter extends AbstractEAElementAdapter {
	
	/**
	 * The last group is labelled as EcoreUtil derivatives, separate from the plain references and
	 * attributes. A HashSet keeps no order, so the grouping exists only for readers.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = //
	Collections.unmodifiableSet(new HashSet<>(Arrays.asList(//
	// EMF references:
	EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,//
	UMLPackage.Literals.ELEMENT__OWNED_COMMENT,//
	
	// EMF attributes:
	UMLPackage.Literals.NAMED_ELEMENT__NAME,//
	UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,//
	
	// EcoreUtil derivatives:
	UMLPackage.Literals.ACTIVITY_NODE__INCOMING,//
	UMLPackage.Literals.ACTIVITY_NODE__IN_PARTITION,//
	UMLPackage.Literals.ACTIVITY_NODE__OUTGOING)));

	
	public EAActivityFinalNodeAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	public static EAActivityFinalNodeAdapter adapt(EObject object) {
		// A null object yields null here instead of a NullPointerException from eAdapters().
		if (object == null) {
			return null; 
		}
		return (EAActivityFinalNodeAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAActivityFinalNodeAdapter.class);
	}

}
