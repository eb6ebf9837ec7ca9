/*
 * Builds the element adapter for a UML element import with a feature set of annotations, owned
 * comments, alias, visibility and imported element. It also recovers that adapter from a model
 * object.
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

public class EAElementImportAdapter extends AbstractEAElementAdapter {
	
	/**
	 * Fixed, read-only and shared by every instance. Unlike the classifier adapters, it holds no
	 * name feature, only the import's own alias and visibility.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = 
			Collections.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.ELEMENT_IMPORT__ALIAS,
				UMLPackage.Literals.ELEMENT_IMPORT__VISIBILITY,
				UMLPackage.Literals.ELEMENT_IMPORT__IMPORTED_ELEMENT)));

	public EAElementImportAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	/**
	 * Returns null for null input, or when no adapter on the object answers for this class.
	 */
	public static EAElementImportAdapter adapt(EObject object) {
		if (object == null) 
			return null;
		return (EAElementImportAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAElementImportAdapter.class);
	}
	
}
