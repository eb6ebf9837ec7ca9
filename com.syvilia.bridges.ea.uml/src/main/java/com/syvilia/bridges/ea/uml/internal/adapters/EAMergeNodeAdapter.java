/*
 * Adapts a UML merge node through the element-adapter base with the same seven features as the
 * initial node adapter: annotations, owned comments, name, leaf flag, incoming and outgoing edges,
 * and partitions. The adapt method looks up an existing adapter of this class on a model object.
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

public class EAMergeNodeAdapter extends AbstractEAElementAdapter {

	/**
	 * Unlike the join node set, this set has no node-specific feature, and it cannot be modified.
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
	 * Constructor for UMLMergeNode -> MergeNode adapter
	 */
	public EAMergeNodeAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);

	}

	/**
	 * Returns null for null input, and also when no attached adapter is for this class.
	 */
	static public EAMergeNodeAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAMergeNodeAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EAMergeNodeAdapter.class);

	}

}
