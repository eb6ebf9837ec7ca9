/*
 * Tracks a UML Slot for Enterprise Architect. Besides the slot's direct features, when the context
 * is writable it follows changes inside the slot's value specifications through a
 * DerivedFeatureAdapter. That helper is kept in a list so that disconnectFromEA can detach it
 * before the base class disconnects.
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

public class EASlotAdapter extends EAUMLAdapterImpl {

	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(UMLPackage.Literals.ELEMENT__OWNED_COMMENT,

					UMLPackage.Literals.SLOT__VALUE,
					UMLPackage.Literals.SLOT__DEFINING_FEATURE)));

	public EASlotAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);

		// value changes are only tracked when the model can be written
		if (context.isReadonly()) {
			// Leaving here keeps derivedFeatureAdapters empty, so a later disconnectFromEA has
			// nothing extra to detach.
			return;
		}

		DerivedFeatureAdapter derivedFeatureAdapter = new DerivedFeatureAdapter(adaptedElement, UMLPackage.Literals.SLOT__VALUE);
		// Each dependency pairs the slot's value feature with a feature of the values it holds:
		// the instance of an InstanceValue, and the value of string, integer, boolean and real
		// literals.
		derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.SLOT__VALUE, UMLPackage.Literals.INSTANCE_VALUE__INSTANCE);

		derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.SLOT__VALUE, UMLPackage.Literals.LITERAL_STRING__VALUE);
		derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.SLOT__VALUE, UMLPackage.Literals.LITERAL_INTEGER__VALUE);
		derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.SLOT__VALUE, UMLPackage.Literals.LITERAL_BOOLEAN__VALUE);
		derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.SLOT__VALUE, UMLPackage.Literals.LITERAL_REAL__VALUE);

		// The list is already initialized here even though it is declared below, because Java runs
		// field initializers as soon as the superclass constructor returns.
		derivedFeatureAdapters.add(derivedFeatureAdapter);
	}
	
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<>();

	@Override
	public boolean disconnectFromEA(boolean recursive) {
		for (DerivedFeatureAdapter derivedFeatureAdapter : derivedFeatureAdapters) {
			derivedFeatureAdapter.disconnect();
		}
		return super.disconnectFromEA(recursive);
	}

	public static EASlotAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		return (EASlotAdapter) EcoreUtil.getAdapter(object.eAdapters(), EASlotAdapter.class);
	}

}
