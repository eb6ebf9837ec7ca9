/*
 * Ties a UML activity to an adapter built on AbstractEAElementAdapter and hands that base class a
 * fixed set of structural features at construction. The static adapt method only looks up an
 * instance already attached to a model object and never creates one, so creating the adapter and
 * finding it are separate steps.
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

public class EAActivityAdapter extends AbstractEAElementAdapter {
	
	/**
	 * One static set is shared by every instance. It holds 24 features: Ecore annotations, the
	 * activity's edges, nodes, groups and partitions, its pre- and postconditions, its read-only
	 * and single-execution flags, and the content it inherits as a classifier. The set is wrapped
	 * as unmodifiable, so adding to it at runtime throws UnsupportedOperationException.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = //
	Collections.unmodifiableSet(new HashSet<>(Arrays.asList(//
	// EMF references:
	EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,//
	UMLPackage.Literals.ACTIVITY__EDGE,//
	UMLPackage.Literals.ACTIVITY__OWNED_GROUP,//
	UMLPackage.Literals.ACTIVITY__OWNED_NODE,//
	UMLPackage.Literals.BEHAVIORED_CLASSIFIER__INTERFACE_REALIZATION,//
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
	UMLPackage.Literals.ACTIVITY__IS_READ_ONLY,//
	UMLPackage.Literals.ACTIVITY__IS_SINGLE_EXECUTION,//
	UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT,//
	UMLPackage.Literals.CLASS__IS_ACTIVE,//
	UMLPackage.Literals.NAMED_ELEMENT__NAME,//
	UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,//
	UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,//
	
	// further EMF references:
	UMLPackage.Literals.ACTIVITY__PARTITION,//
	UMLPackage.Literals.BEHAVIOR__POSTCONDITION,//
	UMLPackage.Literals.BEHAVIOR__PRECONDITION)));

	
	public EAActivityAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	public static EAActivityAdapter adapt(EObject object) {
		if (object == null) {
			return null; 
		}
		// EcoreUtil.getAdapter returns the first adapter in the list whose isAdapterForType
		// accepts this class, or null if none is attached.
		return (EAActivityAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAActivityAdapter.class);
	}

}
