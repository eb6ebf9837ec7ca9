/*
 * Treats a UML package merge as a connector: the adapter extends AbstractEAConnectorAdapter and
 * watches only annotations, owned comments and the merged package. The static adapt method returns
 * the adapter already attached to a model object.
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

public class EAPackageMergeAdapter extends AbstractEAConnectorAdapter {

	/**
	 * The merged package is the only end listed; the receiving package is not among the watched
	 * features.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
								EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
								UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
								UMLPackage.Literals.PACKAGE_MERGE__MERGED_PACKAGE
			)));

	public EAPackageMergeAdapter(final EAFactoryContext context, final Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	public static EAPackageMergeAdapter adapt(final EObject object) {
		// Null input yields null; otherwise the result is the first attached adapter that answers
		// for EAPackageMergeAdapter.class.
		if(object == null)
			return null;
		return (EAPackageMergeAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAPackageMergeAdapter.class);
	}

}
