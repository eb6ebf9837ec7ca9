/*
 * Adapts a UML property through the attribute adapter base class with a fixed set of 18 features,
 * a set that EAPartAdapter reuses for parts. When the context is writable, three derived feature
 * adapters track the default value and the lower and upper bounds through the literal values under
 * their value references. disconnectFromEA disconnects these before calling the base class, and
 * the static adapt finds an attached instance on an EObject.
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
 * Adapter that wraps an UML {@link Property}.
 */
public class EAPropertyAdapter extends AbstractEAAttributeAdapter {

	/**
	 * Shared beyond this class: EAPartAdapter passes this same set to its own base constructor, so
	 * any change here also changes what parts pass. Compared with the port set, it adds
	 * aggregation and lacks the three port flags.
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
				UMLPackage.Literals.PROPERTY__AGGREGATION,
				UMLPackage.Literals.PROPERTY__DEFAULT,
				UMLPackage.Literals.PROPERTY__IS_DERIVED,
				UMLPackage.Literals.PROPERTY__IS_ID,
				UMLPackage.Literals.STRUCTURAL_FEATURE__IS_READ_ONLY,
				UMLPackage.Literals.PROPERTY__ASSOCIATION,
				UMLPackage.Literals.PROPERTY__REDEFINED_PROPERTY,
				UMLPackage.Literals.PROPERTY__SUBSETTED_PROPERTY,
				UMLPackage.Literals.TYPED_ELEMENT__TYPE };

		LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
				Arrays.asList(features)));
	}

	/**
	 * Only the constructor adds to this list, and only in writable contexts. A read-only adapter
	 * therefore holds none here.
	 */
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<>();

	@Override
	public boolean disconnectFromEA(boolean recursive) {
		// The derived adapters are disconnected before the base disconnect, whose result is passed
		// back as is.
		for (DerivedFeatureAdapter adapter : derivedFeatureAdapters) {
			adapter.disconnect();
		}
		return super.disconnectFromEA(recursive);
	}

	/**
	 * Internal constructor.
	 * 
	 * @param adaptedElement
	 */
	public EAPropertyAdapter(EAFactoryContext ctx, Element adaptedElement) {
		super(ctx, adaptedElement, LISTENER_FEATURES);

		// With a read-only context, construction ends after the base constructor.
		if (!ctx.isReadonly()) {
			{
				// The default value is linked to string, integer, boolean and real literal values
				// reached through the default value reference, covering four literal kinds.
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
				// The upper bound is linked to unlimited natural, string and integer literals
				// under the upper value reference, the same three kinds used for the lower bound.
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
	 *            the {@link Notifier} assumed to have an {@link EAPropertyAdapter}.
	 * @return the {@link EAPropertyAdapter} or <code>null</code> if not found.
	 */
	public static EAPropertyAdapter adapt(EObject notifier) {
		// Null input gives null rather than a call on a null reference. Otherwise the first
		// attached adapter for this class is returned, or null when the list has none.
		if (notifier == null) {
			return null;
		}
		return (EAPropertyAdapter) EcoreUtil
				.getAdapter(notifier.eAdapters(), EAPropertyAdapter.class);
	}
}
