/*
 * Attaches to a UML association through AbstractEAConnectorAdapter, unlike the element adapters
 * beside it. It passes six features: annotations, owned ends, comments, owned rules, the derived
 * flag and the name.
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
public class EAAssociationAdapter extends AbstractEAConnectorAdapter {
	
	/**
	 * Only ASSOCIATION__OWNED_END is listed, not memberEnd, so ends owned by the classifiers at
	 * either side are not in this set.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = //
	Collections.unmodifiableSet(new HashSet<>(Arrays.asList(//
	// EMF references:
	EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,//
	UMLPackage.Literals.ASSOCIATION__OWNED_END,//
	UMLPackage.Literals.ELEMENT__OWNED_COMMENT,//
	UMLPackage.Literals.NAMESPACE__OWNED_RULE,//
	
	// EMF attributes:
	UMLPackage.Literals.ASSOCIATION__IS_DERIVED,//
	UMLPackage.Literals.NAMED_ELEMENT__NAME)));

	
	public EAAssociationAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	public static EAAssociationAdapter adapt(EObject object) {
		if (object == null) {
			// Null in, null out, as in every adapt method in this package.
			return null; 
		}
		return (EAAssociationAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAAssociationAdapter.class);
	}

}
