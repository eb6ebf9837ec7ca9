/*
 * Attaches to a change event through EAUMLAdapterImpl and passes its name and change expression as
 * features. When the context is writable, it also builds a DerivedFeatureAdapter tied to the
 * change expression and that expression's string value. These extra adapters are kept per instance
 * and are disconnected before the base class's disconnectFromEA runs.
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

@SuppressWarnings("restriction")
public class EAChangeEventAdapter extends EAUMLAdapterImpl {

	final static Set<EStructuralFeature> LISTENER_FEATURES = //
	Collections.unmodifiableSet(new HashSet<>(Arrays.asList(//
			UMLPackage.Literals.CHANGE_EVENT__CHANGE_EXPRESSION,//
			UMLPackage.Literals.NAMED_ELEMENT__NAME)));

	
	/**
	 * Stays empty in a read-only context, so the disconnect loop then does nothing.
	 */
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<>();

	@Override
	public boolean disconnectFromEA(boolean recursive) {
		for (DerivedFeatureAdapter adapter : derivedFeatureAdapters) {
			adapter.disconnect();
		}
		// Returns whatever the superclass reports. The derived adapters are disconnected whatever
		// value recursive has.
		return super.disconnectFromEA(recursive);
	}

	public EAChangeEventAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
		if (!context.isReadonly()) {
			DerivedFeatureAdapter derivedFeatureAdapter_changeExpression = new DerivedFeatureAdapter(adaptedElement,
					UMLPackage.Literals.CHANGE_EVENT__CHANGE_EXPRESSION);
			// Registers the dependency as the pair CHANGE_EVENT__CHANGE_EXPRESSION followed by
			// LITERAL_STRING__VALUE, matching the feature this derived adapter was created for.
			derivedFeatureAdapter_changeExpression.addNavigatedDependency(
					UMLPackage.Literals.CHANGE_EVENT__CHANGE_EXPRESSION,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			this.derivedFeatureAdapters.add(derivedFeatureAdapter_changeExpression);
		}
	}


	public static EAChangeEventAdapter adapt(EObject object) {
		if (object == null) {
			return null; 
		}
		return (EAChangeEventAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAChangeEventAdapter.class);
	}

}
