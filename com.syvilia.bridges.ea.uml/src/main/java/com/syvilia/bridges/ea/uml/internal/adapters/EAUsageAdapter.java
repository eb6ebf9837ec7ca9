/*
 * Connector adapter for UML usage dependencies that only declares its listened features:
 * annotations, owned comments, name, client and supplier. All save handling is inherited from the
 * connector base, and adapt returns the attached instance.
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

public class EAUsageAdapter extends AbstractEAConnectorAdapter{

	/**
	 * Built once, unmodifiable, and passed to the superclass constructor.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
			Arrays.asList(

					/*
					 * Listen to the following features in order to save usage
					 * related mimic elements.
					 */
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT, UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.DEPENDENCY__CLIENT,
					UMLPackage.Literals.DEPENDENCY__SUPPLIER)));

	public EAUsageAdapter(EAFactoryContext context, Element umlElement) {
		super(context, umlElement, LISTENER_FEATURES);
	}

	/**
	 * A null notifier or no attached adapter gives null.
	 */
	public static EAUsageAdapter adapt(EObject notifier) {
		if(notifier == null){ return null; }
		return (EAUsageAdapter) EcoreUtil.getAdapter(notifier.eAdapters(), EAUsageAdapter.class);
	}
}
