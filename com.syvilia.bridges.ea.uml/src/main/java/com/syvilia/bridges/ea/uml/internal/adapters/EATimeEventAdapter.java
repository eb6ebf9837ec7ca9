/*
 * Keeps a UML time event in step with EA by passing its listened features to the base adapter.
 * When the context is writable, it also attaches one derived-feature adapter for the when feature,
 * with navigated dependencies on literal string and literal integer values. disconnectFromEA
 * disconnects those derived adapters before the superclass disconnect runs. adapt finds the
 * instance already attached to a model object.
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
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class EATimeEventAdapter extends EAUMLAdapterImpl {

	/**
	 * Shared, unmodifiable set handed to the superclass constructor; editing it changes which time
	 * event features every instance listens to.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
			Arrays.asList(
			/*
			 * Listen to the following features in order to save time event
			 * related mimic elements.
			 */
			UMLPackage.Literals.TIME_EVENT__WHEN, UMLPackage.Literals.NAMED_ELEMENT__NAME, UMLPackage.Literals.TIME_EVENT__IS_RELATIVE)));

	// fields for derived features
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<DerivedFeatureAdapter>();

	@Override
	public boolean disconnectFromEA(boolean remove) {
		// In a read-only context the list stays empty, so this loop does nothing and only the
		// superclass disconnect runs.
		for(DerivedFeatureAdapter a : derivedFeatureAdapters){
			a.disconnect();
		}
		return super.disconnectFromEA(remove);
	}

	public EATimeEventAdapter(final EAFactoryContext context, final Element umlElement) {
		super(context, umlElement, LISTENER_FEATURES);
		// Read-only contexts get no derived adapters at all.
		if (!context.isReadonly()) {
			DerivedFeatureAdapter dFA;
			/* when */
			dFA = new DerivedFeatureAdapter(umlElement, UMLPackage.Literals.TIME_EVENT__WHEN);
			dFA.addNavigatedDependency(UMLPackage.Literals.TIME_EVENT__WHEN, UMLPackage.Literals.LITERAL_STRING__VALUE);
			dFA.addNavigatedDependency(UMLPackage.Literals.TIME_EVENT__WHEN, UMLPackage.Literals.LITERAL_INTEGER__VALUE);
			derivedFeatureAdapters.add(dFA);
		}
	}

	/**
	 * Returns null for a null notifier, and also null when no adapter of this class is attached.
	 */
	public static EATimeEventAdapter adapt(EObject notifier) {
		if(notifier == null){ return null; }
		return (EATimeEventAdapter) EcoreUtil.getAdapter(notifier.eAdapters(), EATimeEventAdapter.class);
	}

}
