/*
 * Adapts a UML instance value as a connector, building on the connector-adapter base rather than
 * the element one. It uses four features: annotations, owned comments, name and the referenced
 * instance. The adapt method looks up an existing adapter of this class on a model object.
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

public class EAInstanceValueAdapter extends AbstractEAConnectorAdapter {

	/**
	 * Because the set is a HashSet, a feature listed twice would be kept only once. The set cannot
	 * be changed after construction.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(
					Arrays.asList(
							EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
							UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
							UMLPackage.Literals.NAMED_ELEMENT__NAME,
							UMLPackage.Literals.INSTANCE_VALUE__INSTANCE)));

	/**
	 * Constructor for UMLInstanceValue -> Link adapter
	 */
	public EAInstanceValueAdapter(EAFactoryContext context,
			Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);

	}

	/**
	 * EcoreUtil.getAdapter asks each attached adapter's isAdapterForType about this class and
	 * returns the first match, or null if none matches.
	 */
	static public EAInstanceValueAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAInstanceValueAdapter) EcoreUtil.getAdapter(
				object.eAdapters(), EAInstanceValueAdapter.class);

	}

}
