/*
 * Adds to EAUMLAdapterImpl only a typed lookup: construction passes everything up, and adapt finds
 * an instance already attached to an object.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;

public class AbstractEAAttributeAdapter extends EAUMLAdapterImpl {

	/**
	 * Returns null for a null object or when no attached adapter reports this type; nothing is
	 * created here.
	 */
	public static AbstractEAAttributeAdapter adapt(EObject object) {

		if (object == null) {
			return null;
		}

		return (AbstractEAAttributeAdapter) EcoreUtil.getAdapter(object.eAdapters(), AbstractEAAttributeAdapter.class);
	}

	public AbstractEAAttributeAdapter(EAFactoryContext context, Element adaptedElement,
			Set<EStructuralFeature> features) {
		super(context, adaptedElement, features);
	}
}
