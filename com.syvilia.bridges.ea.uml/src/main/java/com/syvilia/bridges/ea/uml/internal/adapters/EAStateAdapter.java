/*
 * Attaches a UML2 State to an Enterprise Architect state through the element adapter base, passing
 * a fixed feature set at construction. The static adapt helper finds an existing adapter on an
 * object.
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
 * Adapter on a UML2 State to sync to an Enterprise Architect state.
 */
public class EAStateAdapter extends AbstractEAElementAdapter {

	/**
	 * Covers annotations, owned comments and rules, the state's regions, its name and its state
	 * invariant; the set is built once and cannot be modified.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS, UMLPackage.Literals.ELEMENT__OWNED_COMMENT

					, UMLPackage.Literals.NAMESPACE__OWNED_RULE,

					UMLPackage.Literals.STATE__REGION,

					UMLPackage.Literals.NAMED_ELEMENT__NAME, UMLPackage.Literals.STATE__STATE_INVARIANT)));

	public EAStateAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * Returns null for a null object, or when no adapter of this class is attached to it.
	 */
	public static EAStateAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		return (EAStateAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAStateAdapter.class);
	}
}
