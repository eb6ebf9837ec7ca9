/*
 * Adapts a UML interface through the element-adapter base with thirteen features. They cover
 * generalizations, nested classifiers, owned attributes, operations and receptions, owned rules,
 * package imports, the abstract and leaf flags, annotations, comments, name and visibility. The
 * adapt method returns the adapter of this class that is already attached to a model object.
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

public class EAInterfaceAdapter extends AbstractEAElementAdapter {
	/**
	 * The set holds containment features alongside plain attributes such as isAbstract and isLeaf,
	 * and it cannot be changed at run time.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.CLASSIFIER__GENERALIZATION,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.INTERFACE__NESTED_CLASSIFIER,
					UMLPackage.Literals.INTERFACE__OWNED_ATTRIBUTE,
					UMLPackage.Literals.INTERFACE__OWNED_OPERATION,
					UMLPackage.Literals.INTERFACE__OWNED_RECEPTION,
					UMLPackage.Literals.NAMESPACE__OWNED_RULE,
					UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,
					UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
					UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF)));

	/**
	 * Constructor for UMLInterface -> Interface adapter
	 */
	public EAInterfaceAdapter(EAFactoryContext context, Element adaptedElement) {
		// Every interface adapter gets the same shared static set.
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * A null object gives null. A non-null object whose eAdapters holds no adapter for this class
	 * also gives null.
	 */
	static public EAInterfaceAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAInterfaceAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EAInterfaceAdapter.class);
	}
}
