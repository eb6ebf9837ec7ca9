/*
 * Element adapter for UML triggers that hands name, annotations, owned comments, visibility, event
 * and port to the base adapter as listened features. In a writable context it also adds one
 * derived-feature adapter for the trigger's event. That adapter carries navigated dependencies
 * from event to the change expression, operation, signal and when features of the four event
 * kinds, so each is linked back to the trigger. disconnectFromEA disconnects the derived adapters
 * ahead of the superclass, and adapt retrieves the attached instance.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class EATriggerAdapter extends AbstractEAElementAdapter {

	/**
	 * Unmodifiable and shared by all instances; passed to the superclass constructor.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
			Arrays.asList(
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					/*
					 * Listen to the following features in order to save trigger
					 * related mimic elements.
					 */
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT, UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
					UMLPackage.Literals.TRIGGER__EVENT, UMLPackage.Literals.TRIGGER__PORT)));

	// fields for derived features
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<DerivedFeatureAdapter>();

	@Override
	public boolean disconnectFromEA(boolean remove) {
		// Derived adapters are disconnected before the superclass call; the list is empty in
		// read-only contexts, so nothing happens here then.
		for(DerivedFeatureAdapter a : derivedFeatureAdapters){
			a.disconnect();
		}
		return super.disconnectFromEA(remove);
	}

	public EATriggerAdapter(final EAFactoryContext context, final Element umlElement) {
		super(context, umlElement, LISTENER_FEATURES);
		// No derived adapters are built when the context is read-only.
		if (!context.isReadonly()) {
			DerivedFeatureAdapter dFA;
			/* event */
			dFA = new DerivedFeatureAdapter(umlElement, UMLPackage.Literals.TRIGGER__EVENT);
			// One dependency per event kind, each navigated from TRIGGER__EVENT, so the same
			// derived adapter covers change, call, signal and time events.
			dFA.addNavigatedDependency(UMLPackage.Literals.TRIGGER__EVENT, UMLPackage.Literals.CHANGE_EVENT__CHANGE_EXPRESSION);
			dFA.addNavigatedDependency(UMLPackage.Literals.TRIGGER__EVENT, UMLPackage.Literals.CALL_EVENT__OPERATION);
			dFA.addNavigatedDependency(UMLPackage.Literals.TRIGGER__EVENT, UMLPackage.Literals.SIGNAL_EVENT__SIGNAL);
			dFA.addNavigatedDependency(UMLPackage.Literals.TRIGGER__EVENT, UMLPackage.Literals.TIME_EVENT__WHEN);
			derivedFeatureAdapters.add(dFA);
		}
	}

	/**
	 * Returns null for null input or when no EATriggerAdapter is attached.
	 */
	public static EATriggerAdapter adapt(EObject notifier) {
		if(notifier == null){ return null; }
		return (EATriggerAdapter) EcoreUtil.getAdapter(notifier.eAdapters(), EATriggerAdapter.class);
	}

}
