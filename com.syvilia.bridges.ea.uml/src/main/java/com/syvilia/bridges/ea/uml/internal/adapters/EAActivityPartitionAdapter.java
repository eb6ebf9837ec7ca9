/*
 * Attaches to an activity partition and passes its base adapter nine features: annotations,
 * comments, subpartitions, the dimension and external flags, the name, and the partition's edges,
 * nodes and represented element.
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

public class EAActivityPartitionAdapter extends AbstractEAElementAdapter {
	
	/**
	 * Lists the partition's side of node and edge membership. Node adapters such as
	 * EAActivityFinalNodeAdapter list ACTIVITY_NODE__IN_PARTITION, the opposite end of that link.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = //
	Collections.unmodifiableSet(new HashSet<>(Arrays.asList(//
	// EMF references:
	EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,//
	UMLPackage.Literals.ACTIVITY_PARTITION__SUBPARTITION,//
	UMLPackage.Literals.ELEMENT__OWNED_COMMENT,//
	
	// EMF attributes:
	UMLPackage.Literals.ACTIVITY_PARTITION__IS_DIMENSION,//
	UMLPackage.Literals.ACTIVITY_PARTITION__IS_EXTERNAL,//
	UMLPackage.Literals.NAMED_ELEMENT__NAME,//
	
	// EcoreUtil derivatives:
	UMLPackage.Literals.ACTIVITY_PARTITION__EDGE,//
	UMLPackage.Literals.ACTIVITY_PARTITION__NODE,//
	UMLPackage.Literals.ACTIVITY_PARTITION__REPRESENTS)));

	
	public EAActivityPartitionAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}
	
	public static EAActivityPartitionAdapter adapt(EObject object) {
		if (object == null) {
			return null; 
		}
		// adapt never creates an adapter; it returns null when no matching one is attached, so the
		// constructor must run before any lookup can succeed.
		return (EAActivityPartitionAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAActivityPartitionAdapter.class);
	}

}
