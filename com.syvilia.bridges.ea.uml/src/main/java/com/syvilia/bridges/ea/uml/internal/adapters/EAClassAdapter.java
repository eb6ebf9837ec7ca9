/*
 * Attaches to a UML class and passes its base adapter seventeen features. These are annotations,
 * interface realizations, owned behaviors, generalizations, nested classifiers, operations,
 * receptions, comments, rules, imports, attributes and connectors, plus the abstract, active and
 * leaf flags, the name and visibility.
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

@SuppressWarnings("restriction")
public class EAClassAdapter extends AbstractEAElementAdapter {

	/**
	 * Every feature here also appears in EAActivityAdapter's set except
	 * BEHAVIORED_CLASSIFIER__OWNED_BEHAVIOR. That set adds eight activity-specific features, such
	 * as edges, nodes, partitions and pre- and postconditions. Each class builds its own set, so a
	 * classifier feature added here is not picked up there.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = //
	Collections.unmodifiableSet(new HashSet<>(Arrays.asList(//
	// EMF references:
	EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,//
	UMLPackage.Literals.BEHAVIORED_CLASSIFIER__INTERFACE_REALIZATION,//
	UMLPackage.Literals.BEHAVIORED_CLASSIFIER__OWNED_BEHAVIOR,//
	UMLPackage.Literals.CLASSIFIER__GENERALIZATION,//
	UMLPackage.Literals.CLASS__NESTED_CLASSIFIER,//
	UMLPackage.Literals.CLASS__OWNED_OPERATION,//
	UMLPackage.Literals.CLASS__OWNED_RECEPTION,//
	UMLPackage.Literals.ELEMENT__OWNED_COMMENT,//
	UMLPackage.Literals.NAMESPACE__OWNED_RULE,//
	UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,//
	UMLPackage.Literals.STRUCTURED_CLASSIFIER__OWNED_ATTRIBUTE,//
	UMLPackage.Literals.STRUCTURED_CLASSIFIER__OWNED_CONNECTOR, //
	
	// EMF attributes:
	UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT,//
	UMLPackage.Literals.CLASS__IS_ACTIVE,//
	UMLPackage.Literals.NAMED_ELEMENT__NAME,//
	UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,//
	UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF)));

	
	public EAClassAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	public static EAClassAdapter adapt(EObject object) {
		if (object == null) {
			return null; 
		}
		return (EAClassAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAClassAdapter.class);
	}

}
