/*
 * Connector adapter for information flows that listens to annotations, comments, the name, the
 * conveyed classifiers and the information sources and targets, with a static lookup of this
 * adapter.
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

public class EAInformationFlowAdapter extends AbstractEAConnectorAdapter {

	/**
	 * Constants encoding the contained features that should trigger
	 * a notification.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
			Arrays.asList(
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.NAMED_ELEMENT__NAME,
				UMLPackage.Literals.INFORMATION_FLOW__CONVEYED,
				UMLPackage.Literals.INFORMATION_FLOW__INFORMATION_SOURCE,
				UMLPackage.Literals.INFORMATION_FLOW__INFORMATION_TARGET
			)));
	
	/**
	 * The three flow references are the features specific to this adapter; the rest match the
	 * common element features.
	 */
	public EAInformationFlowAdapter(EAFactoryContext context, Element adaptedElement)	{
		super(context, adaptedElement,LISTENER_FEATURES);
	}
	
	/**
	 * Returns null for null input; otherwise EcoreUtil.getAdapter picks the first adapter in
	 * eAdapters that accepts this class, or null.
	 */
	public static EAInformationFlowAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}

		return (EAInformationFlowAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAInformationFlowAdapter.class);
	}
}
