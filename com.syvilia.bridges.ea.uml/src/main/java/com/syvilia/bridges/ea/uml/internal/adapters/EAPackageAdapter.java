/*
 * Attaches to a UML package an AbstractEAPackageAdapter subclass with a fixed set of watched
 * features. These cover packaged elements, package imports, merges, profile applications, the name
 * and the URI. The static adapt method finds the adapter already on a model object.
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

public class EAPackageAdapter extends AbstractEAPackageAdapter {

	/**
	 * One unmodifiable set is shared by every instance. Adding a feature here changes what every
	 * package adapter passes to its superclass.
	 */
	static final Set<EStructuralFeature> LISTENER_FEATURES = Collections.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
								EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
								UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
								UMLPackage.Literals.NAMESPACE__OWNED_RULE,
								UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,
								UMLPackage.Literals.PACKAGE__PACKAGED_ELEMENT,
								UMLPackage.Literals.PACKAGE__PACKAGE_MERGE,
								UMLPackage.Literals.PACKAGE__PROFILE_APPLICATION,
								UMLPackage.Literals.NAMED_ELEMENT__NAME,
								UMLPackage.Literals.PACKAGE__URI
			)));

	public EAPackageAdapter(final EAFactoryContext context, final Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
	}

	public static EAPackageAdapter adapt(final EObject object) {
		// Null input yields null; otherwise the result is EcoreUtil.getAdapter's first match for
		// EAPackageAdapter.class.
		if(object == null)
			return null;
		return (EAPackageAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAPackageAdapter.class);
	}

}
