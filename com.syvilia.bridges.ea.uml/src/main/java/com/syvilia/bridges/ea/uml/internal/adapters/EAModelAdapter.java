/*
 * Adapts a UML model through the package-adapter base with seven features: annotations, owned
 * comments, packaged elements, profile applications, viewpoint, name and URI. The adapt method
 * finds the adapter of this class that is already attached to a model object.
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

public class EAModelAdapter extends AbstractEAPackageAdapter {

	/**
	 * The set mixes Package features (packaged elements, profile applications and URI) with
	 * viewpoint, which only Model has. It is unmodifiable once built.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.PACKAGE__PACKAGED_ELEMENT,
					UMLPackage.Literals.PACKAGE__PROFILE_APPLICATION,
					UMLPackage.Literals.MODEL__VIEWPOINT,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.PACKAGE__URI)));

	/**
	 * Constructor for UMLModel -> Model adapter
	 */
	public EAModelAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * A null input returns null, and a model object without an adapter for this class also returns
	 * null.
	 */
	static public EAModelAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAModelAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EAModelAdapter.class);
	}

}
