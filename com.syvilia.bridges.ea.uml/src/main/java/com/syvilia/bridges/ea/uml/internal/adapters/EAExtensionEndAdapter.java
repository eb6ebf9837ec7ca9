/*
 * Adapter for extension ends that listens to a fixed set of property features. When the context is
 * writable, it also builds three DerivedFeatureAdapter helpers for the derived default, lower and
 * upper features. Each helper is given pairs of a value specification reference of the property
 * and a literal value attribute. All helpers are kept in a list that disconnectFromEA walks before
 * delegating to the inherited disconnect.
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

public class EAExtensionEndAdapter extends EAUMLAdapterImpl {

	/**
	 * Constants encoding the contained features that should trigger
	 * a notification. See also derived adaptor handling below.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
			Arrays.asList(
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.FEATURE__IS_STATIC,
				UMLPackage.Literals.MULTIPLICITY_ELEMENT__IS_ORDERED,
				UMLPackage.Literals.MULTIPLICITY_ELEMENT__IS_UNIQUE,
				UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER,
				UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER,
				UMLPackage.Literals.NAMED_ELEMENT__NAME,
				UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
				UMLPackage.Literals.PROPERTY__DEFAULT,
				UMLPackage.Literals.PROPERTY__IS_DERIVED,
				UMLPackage.Literals.PROPERTY__IS_ID,
				UMLPackage.Literals.STRUCTURAL_FEATURE__IS_READ_ONLY,
				UMLPackage.Literals.PROPERTY__ASSOCIATION,
				UMLPackage.Literals.PROPERTY__REDEFINED_PROPERTY,
				UMLPackage.Literals.PROPERTY__SUBSETTED_PROPERTY,
				UMLPackage.Literals.TYPED_ELEMENT__TYPE
	)));
	
	/** The list of derived feature adapters that react on changes in the ValueSpecification referenced by the default value, lower and upper bound property of the adapted element */
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<DerivedFeatureAdapter>();

	/**
	 * Disconnects every derived feature adapter before the inherited disconnect; in a read-only
	 * context the list is empty and the loop does nothing.
	 */
	@Override
	public boolean disconnectFromEA(boolean recursive) {
		for (DerivedFeatureAdapter adapter : derivedFeatureAdapters) {
			adapter.disconnect();
		}
		return super.disconnectFromEA(recursive);
	}

	/**
	 * The feature set goes to the superclass first. context must not be null, because isReadonly
	 * is called on it, and read-only contexts get no derived adapters.
	 */
	public EAExtensionEndAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
		
		// Add derived feature adapters for the default value and the lower and upper bound specifications
		if (!context.isReadonly()) {
			// The default adapter pairs the defaultValue reference with the value attribute of
			// four literal kinds: string, integer, boolean and real.
			final DerivedFeatureAdapter derivedFeatureAdapter_default = new DerivedFeatureAdapter(
					adaptedElement, UMLPackage.Literals.PROPERTY__DEFAULT);
			derivedFeatureAdapter_default.addNavigatedDependency(UMLPackage.Literals.PROPERTY__DEFAULT_VALUE,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_default.addNavigatedDependency(UMLPackage.Literals.PROPERTY__DEFAULT_VALUE,
					UMLPackage.Literals.LITERAL_INTEGER__VALUE);
			derivedFeatureAdapter_default.addNavigatedDependency(UMLPackage.Literals.PROPERTY__DEFAULT_VALUE,
					UMLPackage.Literals.LITERAL_BOOLEAN__VALUE);
			derivedFeatureAdapter_default.addNavigatedDependency(UMLPackage.Literals.PROPERTY__DEFAULT_VALUE,
					UMLPackage.Literals.LITERAL_REAL__VALUE);
			derivedFeatureAdapters.add(derivedFeatureAdapter_default);

			// The lower adapter takes unlimited natural, string and integer literals but not
			// boolean or real, each paired with the lowerValue reference.
			final DerivedFeatureAdapter derivedFeatureAdapter_lower = new DerivedFeatureAdapter(
					adaptedElement, UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER);
			derivedFeatureAdapter_lower.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
					UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
			derivedFeatureAdapter_lower.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_lower.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
					UMLPackage.Literals.LITERAL_INTEGER__VALUE);
			derivedFeatureAdapters.add(derivedFeatureAdapter_lower);

			// Mirrors the lower adapter, differing only in the derived feature and the upperValue
			// reference.
			final DerivedFeatureAdapter derivedFeatureAdapter_upper = new DerivedFeatureAdapter(
					adaptedElement, UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER);
			derivedFeatureAdapter_upper.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
					UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
			derivedFeatureAdapter_upper.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_upper.addNavigatedDependency(UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
					UMLPackage.Literals.LITERAL_INTEGER__VALUE);
			derivedFeatureAdapters.add(derivedFeatureAdapter_upper);
		}
	}
	
	/**
	 * Null input, or an object without this adapter in its eAdapters, yields null.
	 */
	public static EAExtensionEndAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}

		return (EAExtensionEndAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAExtensionEndAdapter.class);
	}
}
