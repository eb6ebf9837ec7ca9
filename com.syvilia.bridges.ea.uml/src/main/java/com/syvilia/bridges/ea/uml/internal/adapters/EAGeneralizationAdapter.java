/*
 * Connector adapter for generalizations that listens to annotations, comments, the substitutable
 * flag and the general classifier, with a static lookup of this adapter.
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

public class EAGeneralizationAdapter extends AbstractEAConnectorAdapter {
	
	/**
	 * Constants encoding the contained features that should trigger
	 * a notification.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
			Arrays.asList(
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.GENERALIZATION__IS_SUBSTITUTABLE,
				UMLPackage.Literals.GENERALIZATION__GENERAL
			)));

	/**
	 * The set has no name feature, so a name change on a generalization is not among the listened
	 * changes.
	 */
	public EAGeneralizationAdapter(EAFactoryContext context, Element adaptedElement)	{
		super(context, adaptedElement,LISTENER_FEATURES);
	}

	/**
	 * Null input, or an object without this adapter type in its eAdapters, yields null.
	 */
	public static EAGeneralizationAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		
		return (EAGeneralizationAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAGeneralizationAdapter.class);
	}
}
