/*
 * Attaches to a UML artifact and passes its base adapter fourteen features. These cover
 * annotations, manifestations, nested artifacts, owned attributes and operations, generalizations,
 * comments, rules and imports, plus the file name, the abstract and leaf flags, the name and
 * visibility.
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
public class EAArtifactAdapter extends AbstractEAElementAdapter {
	
	/**
	 * Uses ARTIFACT__OWNED_ATTRIBUTE and ARTIFACT__OWNED_OPERATION, the artifact's own containment
	 * features, rather than the STRUCTURED_CLASSIFIER and CLASS literals listed for classes and
	 * activities.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = //
	Collections.unmodifiableSet(new HashSet<>(Arrays.asList(//
	// EMF references:
	EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,//
	UMLPackage.Literals.ARTIFACT__MANIFESTATION,//
	UMLPackage.Literals.ARTIFACT__NESTED_ARTIFACT,//
	UMLPackage.Literals.ARTIFACT__OWNED_ATTRIBUTE,//
	UMLPackage.Literals.ARTIFACT__OWNED_OPERATION,//
	UMLPackage.Literals.CLASSIFIER__GENERALIZATION,//
	UMLPackage.Literals.ELEMENT__OWNED_COMMENT,//
	UMLPackage.Literals.NAMESPACE__OWNED_RULE,//
	UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,//
	
	// EMF attributes:
	UMLPackage.Literals.ARTIFACT__FILE_NAME,//
	UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT,//
	UMLPackage.Literals.NAMED_ELEMENT__NAME,//
	UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,//
	UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF)));

	
	public EAArtifactAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	public static EAArtifactAdapter adapt(EObject object) {
		if (object == null) {
			return null; 
		}
		// The cast assumes that the adapter getAdapter matched is an EAArtifactAdapter.
		return (EAArtifactAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAArtifactAdapter.class);
	}

}
