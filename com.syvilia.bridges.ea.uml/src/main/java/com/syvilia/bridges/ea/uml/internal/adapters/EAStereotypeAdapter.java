/*
 * Adapts a UML Stereotype for Enterprise Architect through the element adapter base, supplying a
 * feature set that matches a class: structure, operations, receptions, relations and flags. The
 * static adapt helper looks up an existing adapter on a model object.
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

public class EAStereotypeAdapter extends AbstractEAElementAdapter {

	/**
	 * Includes interface realizations, generalizations, nested classifiers, owned operations,
	 * receptions, attributes and connectors, comments, rules and package imports, plus the
	 * abstract, active and leaf flags with name and visibility. The set is unmodifiable and shared
	 * by every instance.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<>(Arrays
			.asList(EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS, UMLPackage.Literals.BEHAVIORED_CLASSIFIER__INTERFACE_REALIZATION,

					UMLPackage.Literals.CLASSIFIER__GENERALIZATION, UMLPackage.Literals.CLASS__NESTED_CLASSIFIER,

					UMLPackage.Literals.CLASS__OWNED_OPERATION, UMLPackage.Literals.CLASS__OWNED_RECEPTION,

					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,

					UMLPackage.Literals.NAMESPACE__OWNED_RULE, UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,

					UMLPackage.Literals.STRUCTURED_CLASSIFIER__OWNED_ATTRIBUTE, UMLPackage.Literals.STRUCTURED_CLASSIFIER__OWNED_CONNECTOR,

					UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT, UMLPackage.Literals.CLASS__IS_ACTIVE, UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY, UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF)));

	public EAStereotypeAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * Null for a null object, or for an object without an attached adapter of this class.
	 */
	public static EAStereotypeAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		return (EAStereotypeAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAStereotypeAdapter.class);
	}
}
