/*
 * Adapts a UML message as a connector through the connector-adapter base with nine features. They
 * are annotations, owned comments, message sort, name, visibility, the connector it travels on,
 * its send and receive events, and its signature. The adapt method returns an adapter of this
 * class that is already attached to a model object.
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

public class EAMessageAdapter extends AbstractEAConnectorAdapter {

	/**
	 * The set mixes a plain attribute, messageSort, with references to the events, the connector
	 * and the signature, and it is fixed after construction.
	 */
	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(
					Arrays.asList(
							EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
							UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
							UMLPackage.Literals.MESSAGE__MESSAGE_SORT,
							UMLPackage.Literals.NAMED_ELEMENT__NAME,
							UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
							UMLPackage.Literals.MESSAGE__CONNECTOR,
							UMLPackage.Literals.MESSAGE__RECEIVE_EVENT,
							UMLPackage.Literals.MESSAGE__SEND_EVENT,
							UMLPackage.Literals.MESSAGE__SIGNATURE)));

	/**
	 * Constructor for UMLMessage -> Message adapter
	 */
	public EAMessageAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);

	}

	/**
	 * A null object gives null. Otherwise EcoreUtil returns the first attached adapter for this
	 * class, or null if there is none.
	 */
	static public EAMessageAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAMessageAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EAMessageAdapter.class);

	}
}
