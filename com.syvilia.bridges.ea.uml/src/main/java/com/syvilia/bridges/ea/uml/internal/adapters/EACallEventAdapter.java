/*
 * Attaches to a call event through EAUMLAdapterImpl and passes it two features: the event's name
 * and the operation the event refers to.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class EACallEventAdapter extends EAUMLAdapterImpl {

	/**
	 * Mixes an attribute and a reference, so Arrays.asList infers EStructuralFeature as the common
	 * element type, unlike the EReference-only list in EACallBehaviorActionAdapter.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = //
	Collections.unmodifiableSet(new HashSet<>(Arrays.asList(//
			UMLPackage.Literals.NAMED_ELEMENT__NAME,//
			UMLPackage.Literals.CALL_EVENT__OPERATION)));


	public EACallEventAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}


	public static EACallEventAdapter adapt(EObject object) {
		if (object == null) {
			return null; 
		}
		// Lookup only; returns null if no such adapter is attached.
		return (EACallEventAdapter) EcoreUtil.getAdapter(object.eAdapters(), EACallEventAdapter.class);
	}

}
