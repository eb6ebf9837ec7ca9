/*
 * Configures an element adapter for a UML enumeration with a fixed feature set and retrieves that
 * adapter from a model object. The base class receives the set in the constructor, and adapt
 * searches the object's EMF adapter list.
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

public class EAEnumerationAdapter extends AbstractEAElementAdapter {
	
	/**
	 * Shared read-only set. Besides contained parts such as owned literals, attributes and
	 * operations, it covers the isAbstract and isLeaf flags plus name and visibility.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = 
			Collections.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				
				UMLPackage.Literals.CLASSIFIER__GENERALIZATION,
				UMLPackage.Literals.DATA_TYPE__OWNED_ATTRIBUTE,
				UMLPackage.Literals.DATA_TYPE__OWNED_OPERATION,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.ENUMERATION__OWNED_LITERAL,
				UMLPackage.Literals.NAMESPACE__OWNED_RULE,
				UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,
				UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT,
				UMLPackage.Literals.NAMED_ELEMENT__NAME,
				UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
				UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF)));

	public EAEnumerationAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	/**
	 * Gives null for null input, or when no attached adapter answers for this class.
	 */
	public static EAEnumerationAdapter adapt(EObject object) {
		if (object == null) 
			return null;
		return (EAEnumerationAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAEnumerationAdapter.class);
	}
	
}
