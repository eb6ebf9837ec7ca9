/*
 * Binds a UML2 Reception to its Enterprise Architect counterpart through an operation-style
 * adapter base class, handing that base a fixed set of the reception's model features. The static
 * adapt helper finds an adapter already attached to a model object.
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
 * Adapter on a UML2 Reception to sync to an Enterprise Architect operation (reception).
 */
public class EAReceptionAdapter extends AbstractEAOperationAdapter {

	/**
	 * A fixed, unmodifiable set of the Reception's features, built once and given to the
	 * superclass constructor. It covers annotations, owned parameters, comments and rules, the
	 * behavioral flags, name and visibility, methods, and the received signal.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES =
				Collections.unmodifiableSet(new HashSet<>(
						Arrays.asList(
								EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,

								UMLPackage.Literals.BEHAVIORAL_FEATURE__OWNED_PARAMETER,

								UMLPackage.Literals.ELEMENT__OWNED_COMMENT, UMLPackage.Literals.NAMESPACE__OWNED_RULE,

								UMLPackage.Literals.BEHAVIORAL_FEATURE__CONCURRENCY, UMLPackage.Literals.BEHAVIORAL_FEATURE__IS_ABSTRACT,
								UMLPackage.Literals.FEATURE__IS_STATIC, UMLPackage.Literals.NAMED_ELEMENT__NAME,
								UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY, UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,

								UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD,

								UMLPackage.Literals.RECEPTION__SIGNAL)));

	public EAReceptionAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * Looks up an adapter and never creates one: it returns null for a null object or when no
	 * attached adapter matches this class.
	 */
	public static EAReceptionAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		return (EAReceptionAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAReceptionAdapter.class);
	}
}
