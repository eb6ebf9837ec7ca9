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
 * Adapter that wraps an UML {@link Pseudostate}.
 */
public class EAPseudostateAdapter extends AbstractEAElementAdapter {

	/**
	 * A pseudostate is tracked only for annotations, comments, name and `kind`. Changes to any
	 * other feature are not listened to.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES;

	static {
		EStructuralFeature[] features = new EStructuralFeature[] {
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.NAMED_ELEMENT__NAME,
				UMLPackage.Literals.PSEUDOSTATE__KIND };

		LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
				Arrays.asList(features)));
	}

	/**
	 * Internal constructor.
	 * 
	 * @param adaptedElement
	 */
	public EAPseudostateAdapter(EAFactoryContext ctx, Element adaptedElement) {
		// Adds no derived-feature tracking, so disconnecting is left entirely to the base adapter.
		super(ctx, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * @see org.eclipse.emf.ecore.util.EcoreUtil#getAdapter(org.eclipse.emf.common.notify.impl.NotifierImpl.EAdapterList,
	 *      java.lang.Object)
	 * @param notifier
	 *            the {@link Notifier} assumed to have an {@link EAPseudostateAdapter}.
	 * @return the {@link EAPseudostateAdapter} or <code>null</code> if not found.
	 */
	public static EAPseudostateAdapter adapt(EObject notifier) {
		if (notifier == null) {
			return null;
		}
		// Returns null when no pseudostate adapter is attached to the notifier.
		return (EAPseudostateAdapter) EcoreUtil.getAdapter(notifier.eAdapters(),
				EAPseudostateAdapter.class);
	}
}
