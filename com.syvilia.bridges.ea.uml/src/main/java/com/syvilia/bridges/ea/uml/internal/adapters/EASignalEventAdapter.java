/*
 * Links a UML2 SignalEvent to an Enterprise Architect element through the generic UML adapter
 * base. That base is given only the event's name and its signal reference as features, so no other
 * change to the event is included in the set.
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

/**
 * Adapter on a UML2 SignalEvent to sync to an Enterprise Architect element.
 */
public class EASignalEventAdapter extends EAUMLAdapterImpl {

	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(UMLPackage.Literals.NAMED_ELEMENT__NAME, UMLPackage.Literals.SIGNAL_EVENT__SIGNAL)));

	public EASignalEventAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * A null-safe lookup of an adapter already on the object's adapter list; nothing is created,
	 * and a missing adapter yields null.
	 */
	public static EASignalEventAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		return (EASignalEventAdapter) EcoreUtil.getAdapter(object.eAdapters(), EASignalEventAdapter.class);
	}
}
