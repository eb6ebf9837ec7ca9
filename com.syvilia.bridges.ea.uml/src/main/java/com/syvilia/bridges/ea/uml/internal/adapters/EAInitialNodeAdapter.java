/*
 * Adapts a UML initial node through the element-adapter base and gives the superclass the context,
 * the element and a fixed set of seven features: annotations, owned comments, name, leaf flag,
 * incoming and outgoing edges, and partitions. The static adapt method does the lookup: it finds
 * an adapter of this class that is already attached to a model object.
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

public class EAInitialNodeAdapter extends AbstractEAElementAdapter {

	/**
	 * The set is wrapped unmodifiable, so any add or remove throws UnsupportedOperationException,
	 * and its HashSet backing keeps no order.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,
					UMLPackage.Literals.ACTIVITY_NODE__INCOMING,
					UMLPackage.Literals.ACTIVITY_NODE__IN_PARTITION,
					UMLPackage.Literals.ACTIVITY_NODE__OUTGOING)));

	/**
	 * Constructor for UMLInitialNode -> Initial adapter
	 */
	public EAInitialNodeAdapter(EAFactoryContext context,
			Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * Returns null for a null object, and also when no adapter in the object's eAdapters list
	 * reports itself as being for this class. Otherwise it returns the first adapter that does.
	 */
	static public EAInitialNodeAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAInitialNodeAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EAInitialNodeAdapter.class);
	}

}
