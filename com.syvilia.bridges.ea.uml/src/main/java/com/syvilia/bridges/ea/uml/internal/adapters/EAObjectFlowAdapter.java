/*
 * Attaches to a UML object flow an adapter that watches a fixed set of edge features. In a
 * writable context it also builds two DerivedFeatureAdapter objects, one for guard and one for
 * weight. The constructor fills the list of derived adapters, and disconnectFromEA disconnects
 * each of them before the superclass runs its own disconnect. The static adapt method maps a model
 * object back to the adapter attached to it.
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

public class EAObjectFlowAdapter extends AbstractEAConnectorAdapter {

	@Override
	public boolean disconnectFromEA(final boolean recursive) {
		// The derived adapters are disconnected first, and then the superclass result is returned
		// unchanged. In a read-only context the list is empty, so only the superclass call does
		// any work.
		for (final DerivedFeatureAdapter adapter : derivedFeatureAdapters)
			adapter.disconnect();
		return super.disconnectFromEA(recursive);
	}

	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ACTIVITY_EDGE__GUARD,
					UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.OBJECT_FLOW__IS_MULTICAST,
					UMLPackage.Literals.OBJECT_FLOW__IS_MULTIRECEIVE,
					UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,
					UMLPackage.Literals.ACTIVITY_EDGE__IN_PARTITION,
					UMLPackage.Literals.ACTIVITY_EDGE__SOURCE,
					UMLPackage.Literals.ACTIVITY_EDGE__TARGET)));

	/**
	 * Filled only by the constructor, and empty whenever the context is read-only.
	 */
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<DerivedFeatureAdapter>();

	public EAObjectFlowAdapter(final EAFactoryContext context,
			final Element adaptedElement) {
		super(context, adaptedElement, EAObjectFlowAdapter.LISTENER_FEATURES);
		// A read-only context gets no derived adapters at all, so the guard and weight
		// dependencies below are never registered there.
		if (!context.isReadonly()) {
			// Each addNavigatedDependency call pairs a reference of the edge (guard or weight)
			// with the value attribute of a literal class that the reference can hold. Here those
			// literal classes are LiteralString and LiteralUnlimitedNatural.
			final DerivedFeatureAdapter derivedFeatureAdapter_guard = new DerivedFeatureAdapter(
					adaptedElement, UMLPackage.Literals.ACTIVITY_EDGE__GUARD);
			derivedFeatureAdapter_guard.addNavigatedDependency(
					UMLPackage.Literals.ACTIVITY_EDGE__GUARD,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_guard.addNavigatedDependency(
					UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_guard.addNavigatedDependency(
					UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT,
					UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
			derivedFeatureAdapters.add(derivedFeatureAdapter_guard);
			// The weight adapter registers exactly the same three pairs as the guard adapter. Both
			// derived adapters therefore depend on literals reached through either reference.
			final DerivedFeatureAdapter derivedFeatureAdapter_weight = new DerivedFeatureAdapter(
					adaptedElement, UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT);
			derivedFeatureAdapter_weight.addNavigatedDependency(
					UMLPackage.Literals.ACTIVITY_EDGE__GUARD,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_weight.addNavigatedDependency(
					UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_weight.addNavigatedDependency(
					UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT,
					UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
			derivedFeatureAdapters.add(derivedFeatureAdapter_weight);
		}
	}

	public static EAObjectFlowAdapter adapt(final EObject object) {
		// Null input yields null rather than an exception.
		if (object == null)
			return null;

		// Otherwise this returns the first entry of eAdapters that reports itself as an adapter
		// for EAObjectFlowAdapter.class, or null if there is none.
		return (EAObjectFlowAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EAObjectFlowAdapter.class);
	}

}
