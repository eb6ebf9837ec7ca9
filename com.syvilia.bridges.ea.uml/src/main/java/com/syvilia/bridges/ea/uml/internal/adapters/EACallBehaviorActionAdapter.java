/*
 * Attaches to a call behavior action through EAUMLAdapterImpl and passes four reference features:
 * incoming and outgoing edges, partition membership, and the behavior it calls.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class EACallBehaviorActionAdapter extends EAUMLAdapterImpl {

	/**
	 * The explicit Arrays.<EReference>asList type forces every entry to be an EReference at
	 * compile time. An attribute literal such as NAMED_ELEMENT__NAME cannot be added unless that
	 * type argument is changed, and the name is not listed here.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = //
	Collections.unmodifiableSet(new HashSet<>(Arrays.<EReference>asList(//
			UMLPackage.Literals.ACTIVITY_NODE__INCOMING,//
			UMLPackage.Literals.ACTIVITY_NODE__IN_PARTITION,//
			UMLPackage.Literals.ACTIVITY_NODE__OUTGOING,//
			UMLPackage.Literals.CALL_BEHAVIOR_ACTION__BEHAVIOR)));


	public EACallBehaviorActionAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	public static EACallBehaviorActionAdapter adapt(EObject object) {
		if (object == null) {
			return null; 
		}
		return (EACallBehaviorActionAdapter) EcoreUtil.getAdapter(object.eAdapters(), EACallBehaviorActionAdapter.class);
	}

}
