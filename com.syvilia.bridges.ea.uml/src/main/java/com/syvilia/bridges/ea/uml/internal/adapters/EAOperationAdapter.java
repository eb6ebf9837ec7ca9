/*
 * Attaches to a UML operation an AbstractEAOperationAdapter subclass whose only own contribution
 * is its set of watched features. These cover owned parameters, comments and rules; flags such as
 * abstract, static, query and leaf; name and visibility; methods; pre-, post- and body conditions;
 * and redefined operations. The static adapt method returns the adapter attached to a model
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

public class EAOperationAdapter extends AbstractEAOperationAdapter {

	/**
	 * Built once and wrapped as unmodifiable. Because the HashSet keeps no order, the order of
	 * this listing has no meaning to the superclass.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.BEHAVIORAL_FEATURE__OWNED_PARAMETER,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.NAMESPACE__OWNED_RULE,
					UMLPackage.Literals.BEHAVIORAL_FEATURE__CONCURRENCY,
					UMLPackage.Literals.BEHAVIORAL_FEATURE__IS_ABSTRACT,
					UMLPackage.Literals.FEATURE__IS_STATIC,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
					UMLPackage.Literals.OPERATION__IS_QUERY,
					UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,
					UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD,
					UMLPackage.Literals.OPERATION__BODY_CONDITION,
					UMLPackage.Literals.OPERATION__POSTCONDITION,
					UMLPackage.Literals.OPERATION__PRECONDITION,
					UMLPackage.Literals.OPERATION__REDEFINED_OPERATION)));

	public EAOperationAdapter(final EAFactoryContext context,
			final Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	public static EAOperationAdapter adapt(final EObject object) {
		// Null input returns null. Otherwise the result is the first entry of eAdapters that
		// reports itself as an adapter for EAOperationAdapter.class, or null.
		if (object == null)
			return null;

		return (EAOperationAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EAOperationAdapter.class);
	}

}
