/*
 * Adapts a UML primitive type with a fixed, unmodifiable set of ten features passed to the base
 * element adapter. The set covers annotations, comments, generalizations, owned attributes and
 * rules, package imports, name, visibility and the abstract and leaf flags. The static adapt finds
 * an instance already attached to an EObject.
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
 * Adapter that wraps an UML {@link PrimitiveType}.
 */
public class EAPrimitiveTypeAdapter extends AbstractEAElementAdapter {

	/**
	 * Built once in the static block and shared by every instance. The HashSet copy removes
	 * duplicates, and the unmodifiable wrapper keeps callers from changing it.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES;

	static {
		// @formatter:off
		EStructuralFeature[] features = new EStructuralFeature[] {
			EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
			UMLPackage.Literals.CLASSIFIER__GENERALIZATION,
			UMLPackage.Literals.DATA_TYPE__OWNED_ATTRIBUTE,
			UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
			UMLPackage.Literals.NAMESPACE__OWNED_RULE,
			UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,
			UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT,
			UMLPackage.Literals.NAMED_ELEMENT__NAME,
			UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
			UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF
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
	public EAPrimitiveTypeAdapter(EAFactoryContext ctx, Element adaptedElement) {
		super(ctx, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * @see org.eclipse.emf.ecore.util.EcoreUtil#getAdapter(org.eclipse.emf.common.notify.impl.NotifierImpl.EAdapterList,
	 *      java.lang.Object)
	 * @param notifier
	 *            the {@link Notifier} assumed to have an {@link EAPrimitiveTypeAdapter}.
	 * @return the {@link EAPrimitiveTypeAdapter} or <code>null</code> if not found.
	 */
	public static EAPrimitiveTypeAdapter adapt(EObject notifier) {
		// Null input returns null without touching eAdapters(). Otherwise the result is the first
		// attached adapter for this class, or null when none is attached.
		if (notifier == null) {
			return null;
		}
		return (EAPrimitiveTypeAdapter) EcoreUtil.getAdapter(notifier.eAdapters(),
				EAPrimitiveTypeAdapter.class);
	}
}
