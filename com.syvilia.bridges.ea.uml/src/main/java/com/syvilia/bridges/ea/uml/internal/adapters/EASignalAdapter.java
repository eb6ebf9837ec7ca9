/*
 * Connects a UML2 Signal to an Enterprise Architect signal through the element adapter base,
 * supplying the signal's feature set at construction. The static adapt helper retrieves an adapter
 * already attached to a model object.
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
 * Adapter on a UML2 Signal to sync to an Enterprise Architect signal.
 */
public class EASignalAdapter extends AbstractEAElementAdapter {

	/**
	 * Unmodifiable and shared by all instances. It lists annotations, generalizations, comments,
	 * rules, package imports, owned attributes, the abstract and leaf flags, and name and
	 * visibility.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS, UMLPackage.Literals.CLASSIFIER__GENERALIZATION,

					UMLPackage.Literals.ELEMENT__OWNED_COMMENT, UMLPackage.Literals.NAMESPACE__OWNED_RULE,
					UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,

					UMLPackage.Literals.SIGNAL__OWNED_ATTRIBUTE,

					UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT,

					UMLPackage.Literals.NAMED_ELEMENT__NAME, UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
					UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF)));

	public EASignalAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * Gives null for a null object, or when the object has no adapter of this class attached.
	 */
	public static EASignalAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		return (EASignalAdapter) EcoreUtil.getAdapter(object.eAdapters(), EASignalAdapter.class);
	}
}
