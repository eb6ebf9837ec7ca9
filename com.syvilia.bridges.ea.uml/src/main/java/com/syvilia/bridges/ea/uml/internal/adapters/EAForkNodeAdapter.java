/*
 * Element adapter for fork nodes with the same listened features as the flow final node adapter:
 * annotations, comments, name, leaf flag and the activity node's incoming, outgoing and partition
 * references.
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

public class EAForkNodeAdapter extends AbstractEAElementAdapter {

	/**
	 * Constants encoding the contained features that should trigger
	 * a notification.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(
			Arrays.asList(
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.NAMED_ELEMENT__NAME,
				UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,
				UMLPackage.Literals.ACTIVITY_NODE__INCOMING,
				UMLPackage.Literals.ACTIVITY_NODE__IN_PARTITION,
				UMLPackage.Literals.ACTIVITY_NODE__OUTGOING
			)));

	/**
	 * All instances share one unmodifiable set handed to the superclass, so it cannot be extended
	 * per instance.
	 */
	public EAForkNodeAdapter(EAFactoryContext context, Element adaptedElement)	{
		super(context, adaptedElement, LISTENER_FEATURES);
	}


	/**
	 * Null input returns null; otherwise EcoreUtil returns the first matching adapter in
	 * eAdapters, or null if there is none.
	 */
	public static EAForkNodeAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		
		return (EAForkNodeAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAForkNodeAdapter.class);
	}
}
