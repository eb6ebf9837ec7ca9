/*
 * Adapts a UML abstraction to an EA connector record by fixing the feature set handed to the
 * connector base class; adapt looks up an adapter of this type already attached to an object.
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

/**
 * Adapter for EAAbstractionDAO instances.
 */
public class EAAbstractionAdapter extends AbstractEAConnectorAdapter {

	public static EAAbstractionAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		else {
			return (EAAbstractionAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAAbstractionAdapter.class);
		}
	}

	
	/**
	 * Holds five features: annotations, owned comments, name, and the dependency's client and
	 * supplier. It is package-private so other classes in this package can read the same set,
	 * which cannot be modified.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(
			new HashSet<EStructuralFeature>(Arrays.asList(new EStructuralFeature[]{
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.DEPENDENCY__CLIENT, 
					UMLPackage.Literals.DEPENDENCY__SUPPLIER
				})
			));

	
	
	/**
	 * Callers give only the context and element; the feature set is always LISTENER_FEATURES.
	 */
	public EAAbstractionAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

}
