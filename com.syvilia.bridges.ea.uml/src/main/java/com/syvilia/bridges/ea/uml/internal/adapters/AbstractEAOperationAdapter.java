/*
 * Provides the adapter type for EA operation records, adding only a lookup and a constructor that
 * hands the context, element and feature set to the base class.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;

/**
 * Base class for EAOperationDAO adapter.
 */
public class AbstractEAOperationAdapter extends EAUMLAdapterImpl {

	/**
	 * Null for a null object; otherwise the matching adapter already attached to it, or null.
	 */
	public static AbstractEAOperationAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		else {
			return (AbstractEAOperationAdapter) EcoreUtil.getAdapter(object.eAdapters(), AbstractEAOperationAdapter.class);
		}
	}

	
	public AbstractEAOperationAdapter(EAFactoryContext context,
			Element adaptedElement, Set<EStructuralFeature> features) {

		super(context, adaptedElement, features);
	
	}

}
