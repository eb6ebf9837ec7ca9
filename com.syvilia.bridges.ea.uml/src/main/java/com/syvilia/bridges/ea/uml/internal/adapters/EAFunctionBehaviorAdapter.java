/*
 * Operation adapter for function behaviors that listens to the name, the opaque body and language
 * and the behavior's specification, with a static lookup of this adapter.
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

public class EAFunctionBehaviorAdapter extends AbstractEAOperationAdapter {

	/**
	 * Constants encoding the contained features that should trigger
	 * a notification.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
			Arrays.asList(
				UMLPackage.Literals.NAMED_ELEMENT__NAME,
				UMLPackage.Literals.OPAQUE_BEHAVIOR__BODY,
				UMLPackage.Literals.OPAQUE_BEHAVIOR__LANGUAGE,
				UMLPackage.Literals.BEHAVIOR__SPECIFICATION
			)));

	/**
	 * Unlike the other listener sets alongside it, this one leaves out annotations and owned
	 * comments, so changes to them are not among the listened features.
	 */
	public EAFunctionBehaviorAdapter(EAFactoryContext context, Element adaptedElement)	{
		super(context, adaptedElement,LISTENER_FEATURES);
	}

	/**
	 * Returns null for null input or when no adapter of this class is attached.
	 */
	public static EAFunctionBehaviorAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}

		return (EAFunctionBehaviorAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAFunctionBehaviorAdapter.class);
	}
}
