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
 * Adapter that wraps an UML {@link Realization}.
 */
public class EARealizationAdapter extends AbstractEAConnectorAdapter {

	/**
	 * Changes to a realization's client or supplier are tracked alongside its name, comments and
	 * annotations.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES;

	static {
		EStructuralFeature[] features = new EStructuralFeature[] {
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.NAMED_ELEMENT__NAME,
				UMLPackage.Literals.DEPENDENCY__CLIENT,
				UMLPackage.Literals.DEPENDENCY__SUPPLIER };

		LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
				Arrays.asList(features)));
	}

	/**
	 * Internal Constructor.
	 * 
	 * @param ctx
	 * @param connector
	 */
	public EARealizationAdapter(EAFactoryContext ctx, Element connector) {
		// The connector is handled by AbstractEAConnectorAdapter, which receives this class's own
		// listener set.
		super(ctx, connector, LISTENER_FEATURES);
	}

	/**
	 * @see org.eclipse.emf.ecore.util.EcoreUtil#getAdapter(org.eclipse.emf.common.notify.impl.NotifierImpl.EAdapterList,
	 *      java.lang.Object)
	 * @param notifier
	 *            the {@link Notifier} assumed to have an {@link EARealizationAdapter}.
	 * @return the {@link EARealizationAdapter} or <code>null</code> if not found.
	 */
	public static EARealizationAdapter adapt(EObject notifier) {
		if (notifier == null) {
			return null;
		}
		// Returns null when no realization adapter is attached to the notifier.
		return (EARealizationAdapter) EcoreUtil.getAdapter(notifier.eAdapters(),
				EARealizationAdapter.class);
	}
}
