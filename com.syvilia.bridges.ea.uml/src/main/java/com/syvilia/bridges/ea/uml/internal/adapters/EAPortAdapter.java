/*
 * Adapts a UML port element and hands the base adapter a fixed set of features to track. In
 * writable contexts the constructor adds three derived feature adapters, for the default value and
 * for the lower and upper multiplicity bounds. Each one depends on the literal value features
 * reached through the matching value reference. disconnectFromEA tears these down before
 * delegating to the base class, and the static adapt looks up an already attached instance on an
 * EObject.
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

/**
 * Adapter that wraps an UML {@link Port}.
 */
public class EAPortAdapter extends AbstractEAElementAdapter {

	/**
	 * Unmodifiable set of 20 port-related features passed to the base adapter constructor. It
	 * contains the DEFAULT, LOWER and UPPER features that the constructor also backs with derived
	 * feature adapters.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES;

	static {
		EStructuralFeature[] features = new EStructuralFeature[] {
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.FEATURE__IS_STATIC,
				UMLPackage.Literals.MULTIPLICITY_ELEMENT__IS_ORDERED,
				UMLPackage.Literals.MULTIPLICITY_ELEMENT__IS_UNIQUE,
				UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER,
				UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER,
				UMLPackage.Literals.NAMED_ELEMENT__NAME,
				UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
				UMLPackage.Literals.PORT__IS_BEHAVIOR,
				UMLPackage.Literals.PORT__IS_CONJUGATED,
				UMLPackage.Literals.PORT__IS_SERVICE,
				UMLPackage.Literals.PROPERTY__DEFAULT,
				UMLPackage.Literals.PROPERTY__IS_DERIVED,
				UMLPackage.Literals.PROPERTY__IS_ID,
				UMLPackage.Literals.STRUCTURAL_FEATURE__IS_READ_ONLY,
				UMLPackage.Literals.PROPERTY__ASSOCIATION,
				UMLPackage.Literals.PROPERTY__REDEFINED_PROPERTY,
				UMLPackage.Literals.PROPERTY__SUBSETTED_PROPERTY,
				UMLPackage.Literals.TYPED_ELEMENT__TYPE };

		// Copying through a HashSet drops any duplicate entry, and the unmodifiable wrapper stops
		// any instance from altering this shared static set.
		LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
				Arrays.asList(features)));
	}

	/**
	 * Filled only by the constructor and only when the context is writable, so it stays empty for
	 * read-only contexts and the disconnect loop then does nothing.
	 */
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<>();

	@Override
	public boolean disconnectFromEA(boolean recursive) {
		// Every derived feature adapter is disconnected first; after that the base disconnect runs
		// and its boolean is returned unchanged.
		for (DerivedFeatureAdapter adapter : derivedFeatureAdapters) {
			adapter.disconnect();
		}
		return super.disconnectFromEA(recursive);
	}

	/**
	 * Internal Constructor.
	 * 
	 * @param adaptedElement
	 */
	public EAPortAdapter(EAFactoryContext ctx, Element adaptedElement) {
		super(ctx, adaptedElement, LISTENER_FEATURES);

		// Read-only contexts create no derived feature adapters at all.
		if (!ctx.isReadonly()) {
			{
				// Derived default: it depends on the string, integer, boolean and real literal
				// values found under the default value reference.
				DerivedFeatureAdapter adapter = new DerivedFeatureAdapter(adaptedElement,
						UMLPackage.Literals.PROPERTY__DEFAULT);
				adapter.addNavigatedDependency(UMLPackage.Literals.PROPERTY__DEFAULT_VALUE,
						UMLPackage.Literals.LITERAL_STRING__VALUE);
				adapter.addNavigatedDependency(UMLPackage.Literals.PROPERTY__DEFAULT_VALUE,
						UMLPackage.Literals.LITERAL_INTEGER__VALUE);
				adapter.addNavigatedDependency(UMLPackage.Literals.PROPERTY__DEFAULT_VALUE,
						UMLPackage.Literals.LITERAL_BOOLEAN__VALUE);
				adapter.addNavigatedDependency(UMLPackage.Literals.PROPERTY__DEFAULT_VALUE,
						UMLPackage.Literals.LITERAL_REAL__VALUE);
				derivedFeatureAdapters.add(adapter);
			}
			{
				// The lower bound depends on unlimited natural, string and integer literal values
				// under the lower value reference. Unlike the default, it has no boolean or real
				// entry.
				DerivedFeatureAdapter adapter = new DerivedFeatureAdapter(adaptedElement,
						UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER);
				adapter.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
						UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
				adapter.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
						UMLPackage.Literals.LITERAL_STRING__VALUE);
				adapter.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
						UMLPackage.Literals.LITERAL_INTEGER__VALUE);
				derivedFeatureAdapters.add(adapter);
			}
			{
				DerivedFeatureAdapter adapter = new DerivedFeatureAdapter(adaptedElement,
						UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER);
				adapter.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
						UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
				adapter.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
						UMLPackage.Literals.LITERAL_STRING__VALUE);
				adapter.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
						UMLPackage.Literals.LITERAL_INTEGER__VALUE);
				derivedFeatureAdapters.add(adapter);
			}
		}
	}

	/**
	 * @see org.eclipse.emf.ecore.util.EcoreUtil#getAdapter(org.eclipse.emf.common.notify.impl.NotifierImpl.EAdapterList,
	 *      java.lang.Object)
	 * @param notifier
	 *            the {@link Notifier} assumed to have an {@link EAPortAdapter}.
	 * @return the {@link EAPortAdapter} or <code>null</code> if not found.
	 */
	public static EAPortAdapter adapt(EObject notifier) {
		// A null notifier yields null before eAdapters() is reached. Otherwise
		// EcoreUtil.getAdapter returns the first attached adapter for this class, or null if there
		// is none.
		if (notifier == null) {
			return null;
		}
		return (EAPortAdapter) EcoreUtil.getAdapter(notifier.eAdapters(), EAPortAdapter.class);
	}
}
