/*
 * Attaches to a UML actor and passes its base adapter six features: annotations, owned behaviors,
 * comments, owned rules, package imports and the name.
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

public class EAActorAdapter extends AbstractEAElementAdapter { 
	
	/**
	 * Unlike the class and artifact sets, this one lists no generalization, visibility or
	 * attribute features, so the base adapter receives none of those for actors.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = //
	Collections.unmodifiableSet(new HashSet<>(Arrays.asList(//
	// EMF references:
	EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,//
	UMLPackage.Literals.BEHAVIORED_CLASSIFIER__OWNED_BEHAVIOR,//
	UMLPackage.Literals.ELEMENT__OWNED_COMMENT,//
	UMLPackage.Literals.NAMESPACE__OWNED_RULE,//
	UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,//
	
	// EMF attributes:
	UMLPackage.Literals.NAMED_ELEMENT__NAME)));

	
	public EAActorAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	public static EAActorAdapter adapt(EObject object) {
		if (object == null) {
			// A null input returns null before eAdapters() would be called on it.
			return null; 
		}
		return (EAActorAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAActorAdapter.class);
	}

}
