/*
 * Adapts a UML profile through the package adapter base class, passing it a fixed, unmodifiable
 * set of eleven features. The set covers packaged elements, element and package imports, package
 * merges, profile applications, owned rules, name, URI and metaclass references. The static adapt
 * retrieves an instance already attached to an EObject.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Adapter that wraps an UML {@link Profile}.
 */
public class EAProfileAdapter extends AbstractEAPackageAdapter {

	/**
	 * Package-private, so other adapters in this package can reach it. The HashSet copy drops any
	 * repeated entry, and the unmodifiable wrapper guards the shared static set.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES;

	static {
		// @formatter:off
		EStructuralFeature[] features = new EStructuralFeature[] {
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.NAMESPACE__ELEMENT_IMPORT,
				UMLPackage.Literals.NAMESPACE__OWNED_RULE,
				UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,
				UMLPackage.Literals.PACKAGE__PACKAGED_ELEMENT,
				UMLPackage.Literals.PACKAGE__PACKAGE_MERGE,
				UMLPackage.Literals.PACKAGE__PROFILE_APPLICATION,
				UMLPackage.Literals.NAMED_ELEMENT__NAME,
				UMLPackage.Literals.PACKAGE__URI,
				UMLPackage.Literals.PROFILE__METACLASS_REFERENCE,
			};
		// @formatter:on

		LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
				Arrays.asList(features)));
	}

	/**
	 * Internal constructor.
	 * 
	 * @param adaptedElement
	 */
	public EAProfileAdapter(EAFactoryContext ctx, Element adaptedElement) {
		super(ctx, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * @see org.eclipse.emf.ecore.util.EcoreUtil#getAdapter(org.eclipse.emf.common.notify.impl.NotifierImpl.EAdapterList,
	 *      java.lang.Object)
	 * @param notifier
	 *            the {@link Notifier} assumed to have an {@link EAProfileAdapter}.
	 * @return the {@link EAProfileAdapter} or <code>null</code> if not found.
	 */
	public static EAProfileAdapter adapt(EObject notifier) {
		// A null notifier short-circuits to null. Otherwise EcoreUtil.getAdapter scans the
		// notifier's adapter list and returns the first match for this class, or null.
		if (notifier == null) {
			return null;
		}
		return (EAProfileAdapter) EcoreUtil.getAdapter(notifier.eAdapters(), EAProfileAdapter.class);
	}
}
