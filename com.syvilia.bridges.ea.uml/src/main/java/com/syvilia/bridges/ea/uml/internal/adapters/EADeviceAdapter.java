/*
 * Ties a UML element to the element-adapter base, configured with a fixed set of structural
 * features, and finds that adapter again on a model object later. The constructor passes the set
 * to the base class, and adapt searches the object's EMF adapter list.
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

public class EADeviceAdapter extends AbstractEAElementAdapter {
	
	/**
	 * Static and shared by all instances. The HashSet drops any repeated entry, and the
	 * unmodifiable wrapper blocks changes. It has the same entries as
	 * EAExecutionEnvironmentAdapter.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = 
			Collections.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				
				UMLPackage.Literals.BEHAVIORED_CLASSIFIER__INTERFACE_REALIZATION,
				UMLPackage.Literals.CLASSIFIER__GENERALIZATION,
				UMLPackage.Literals.CLASS__NESTED_CLASSIFIER,
				UMLPackage.Literals.CLASS__OWNED_OPERATION,
				UMLPackage.Literals.CLASS__OWNED_RECEPTION,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.NAMESPACE__OWNED_RULE,
				UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,
				UMLPackage.Literals.NODE__NESTED_NODE,
				UMLPackage.Literals.STRUCTURED_CLASSIFIER__OWNED_ATTRIBUTE,
				UMLPackage.Literals.STRUCTURED_CLASSIFIER__OWNED_CONNECTOR,
				UMLPackage.Literals.NAMED_ELEMENT__NAME)));

	public EADeviceAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	/**
	 * Null input gives null. Otherwise EcoreUtil returns the first adapter whose isAdapterForType
	 * accepts this class, or null if none does.
	 */
	public static EADeviceAdapter adapt(EObject object) {
		if (object == null) 
			return null;
		return (EADeviceAdapter) EcoreUtil.getAdapter(object.eAdapters(), EADeviceAdapter.class);
	}
	
}
