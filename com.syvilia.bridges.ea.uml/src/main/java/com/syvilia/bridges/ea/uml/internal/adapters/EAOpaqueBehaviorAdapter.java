/*
 * Attaches to a UML opaque behavior an adapter built on EAUMLAdapterImpl that watches the name,
 * body, language and specification. The feature set goes to the superclass constructor, and adapt
 * finds the adapter already attached to a model object.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class EAOpaqueBehaviorAdapter extends EAUMLAdapterImpl {

	/**
	 * Shared and unmodifiable. Unlike the other adapter sets shown, it lists neither annotations
	 * nor owned comments.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.OPAQUE_BEHAVIOR__BODY,
					UMLPackage.Literals.OPAQUE_BEHAVIOR__LANGUAGE,
					UMLPackage.Literals.BEHAVIOR__SPECIFICATION)));

	public EAOpaqueBehaviorAdapter(final EAFactoryContext context,
			final Element adaptedElement) {
		super(context, adaptedElement, EAOpaqueBehaviorAdapter.LISTENER_FEATURES);
	}

	public static EAOpaqueBehaviorAdapter adapt(final EObject object) {
		// Null input yields null; otherwise the result is the first attached adapter that reports
		// itself as being for this class, or null.
		if (object == null)
			return null;
		return (EAOpaqueBehaviorAdapter) EcoreUtil.getAdapter(
				object.eAdapters(), EAOpaqueBehaviorAdapter.class);
	}

}
