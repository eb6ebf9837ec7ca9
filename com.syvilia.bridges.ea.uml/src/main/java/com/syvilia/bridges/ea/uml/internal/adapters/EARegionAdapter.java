/*
 * Attaches a UML2 Region to its Enterprise Architect counterpart through the generic UML adapter
 * base. Only the region's subvertices, transitions and name are passed as its feature set.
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

/**
 * Adapter on a UML2 Region to sync to Enterprise Architect.
 */
public class EARegionAdapter extends EAUMLAdapterImpl {

	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			UMLPackage.Literals.REGION__SUBVERTEX, UMLPackage.Literals.REGION__TRANSITION,
			UMLPackage.Literals.NAMED_ELEMENT__NAME)));

	public EARegionAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	/**
	 * Returns the adapter of this class already on the object's adapter list, or null when the
	 * object is null or carries none; it never creates one.
	 */
	public static EARegionAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		return (EARegionAdapter) EcoreUtil.getAdapter(object.eAdapters(), EARegionAdapter.class);
	}
}
