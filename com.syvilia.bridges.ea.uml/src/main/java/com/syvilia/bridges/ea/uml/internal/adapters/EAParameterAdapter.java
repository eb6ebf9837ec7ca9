/*
 * Attaches to a UML parameter an adapter that watches a fixed set of features. When the context is
 * writable, it also builds three DerivedFeatureAdapter objects, for default, lower and upper. In
 * UML these three attributes are derived from the value specifications defaultValue, lowerValue
 * and upperValue. Each derived adapter is told which of those references, and which literal value
 * attributes, it depends on. disconnectFromEA disconnects the derived adapters before the
 * superclass disconnect, and adapt finds the adapter attached to a model object.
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

public class EAParameterAdapter extends EAUMLAdapterImpl {
	
	@Override
	public boolean disconnectFromEA(final boolean recursive) {
		// The derived adapters are disconnected first, then the superclass result is returned
		// unchanged. In a read-only context the list is empty, so the loop does nothing.
		for (final DerivedFeatureAdapter adapter : derivedFeatureAdapters)
			adapter.disconnect();
		return super.disconnectFromEA(recursive);
	}

	/**
	 * Lists the derived attributes default, lower and upper, but not the defaultValue, lowerValue
	 * or upperValue references behind them. The dependencies built in the constructor cover those
	 * references.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
								EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
								UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
								UMLPackage.Literals.MULTIPLICITY_ELEMENT__IS_ORDERED,
								UMLPackage.Literals.MULTIPLICITY_ELEMENT__IS_UNIQUE,
								UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER,
								UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER,
								UMLPackage.Literals.NAMED_ELEMENT__NAME,
								UMLPackage.Literals.PARAMETER__DEFAULT,
								UMLPackage.Literals.PARAMETER__DIRECTION,
								UMLPackage.Literals.TYPED_ELEMENT__TYPE
			)));
	
	/**
	 * Holds the derived adapters so that disconnectFromEA can reach them. It is filled only by the
	 * constructor.
	 */
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<DerivedFeatureAdapter>();

	public EAParameterAdapter(final EAFactoryContext context, final Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
		// In a read-only context no derived adapters are created, and the list stays empty.
		if (!context.isReadonly()) {
			// default depends on defaultValue holding a string, integer, boolean or real literal.
			// Each call adds one pair of a reference and a literal value attribute.
			final DerivedFeatureAdapter derivedFeatureAdapter_default = new DerivedFeatureAdapter(adaptedElement,
					UMLPackage.Literals.PARAMETER__DEFAULT);
			derivedFeatureAdapter_default.addNavigatedDependency(UMLPackage.Literals.PARAMETER__DEFAULT_VALUE,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_default.addNavigatedDependency(UMLPackage.Literals.PARAMETER__DEFAULT_VALUE,
					UMLPackage.Literals.LITERAL_INTEGER__VALUE);
			derivedFeatureAdapter_default.addNavigatedDependency(UMLPackage.Literals.PARAMETER__DEFAULT_VALUE,
					UMLPackage.Literals.LITERAL_BOOLEAN__VALUE);
			derivedFeatureAdapter_default.addNavigatedDependency(UMLPackage.Literals.PARAMETER__DEFAULT_VALUE,
					UMLPackage.Literals.LITERAL_REAL__VALUE);
			derivedFeatureAdapters.add(derivedFeatureAdapter_default);
			// lower and upper each register the same three literal kinds (unlimited natural,
			// string and integer), reached through lowerValue and upperValue respectively.
			final DerivedFeatureAdapter derivedFeatureAdapter_lower = new DerivedFeatureAdapter(adaptedElement,
					UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER);
			derivedFeatureAdapter_lower.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
					UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
			derivedFeatureAdapter_lower.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_lower.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
					UMLPackage.Literals.LITERAL_INTEGER__VALUE);
			derivedFeatureAdapters.add(derivedFeatureAdapter_lower);
			final DerivedFeatureAdapter derivedFeatureAdapter_upper = new DerivedFeatureAdapter(adaptedElement,
					UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER);
			derivedFeatureAdapter_upper.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
					UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
			derivedFeatureAdapter_upper.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_upper.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
					UMLPackage.Literals.LITERAL_INTEGER__VALUE);
			derivedFeatureAdapters.add(derivedFeatureAdapter_upper);
		}
	}

	public static EAParameterAdapter adapt(final EObject object) {
		// Null input yields null rather than an exception.
		if(object == null)
			return null;
		// Otherwise this returns the first entry of eAdapters that reports itself as an adapter
		// for EAParameterAdapter.class, or null if there is none.
		return (EAParameterAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAParameterAdapter.class);
	}

}
