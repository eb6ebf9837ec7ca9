/*
 * Connector adapter for UML extensions, tied to one immutable set of listened features, with a
 * static lookup that finds it on an object.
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

public class EAExtensionAdapter extends AbstractEAConnectorAdapter {

	/**
	 * Constants encoding the contained features that should trigger
	 * a notification.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
			Arrays.asList(
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				UMLPackage.Literals.ASSOCIATION__OWNED_END,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.NAMESPACE__OWNED_RULE,
				UMLPackage.Literals.ASSOCIATION__IS_DERIVED,
				UMLPackage.Literals.NAMED_ELEMENT__NAME
				)));
	
	/**
	 * Every instance shares this unmodifiable set, so changing what is listened to means editing
	 * the declaration, not the instance.
	 */
	public EAExtensionAdapter(EAFactoryContext context, Element adaptedElement)	{
		super(context, adaptedElement,LISTENER_FEATURES);
	}

	/**
	 * Returns null for null input or when no adapter of this class is among the object's
	 * eAdapters.
	 */
	public static EAExtensionAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}

		return (EAExtensionAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAExtensionAdapter.class);
	}
}
