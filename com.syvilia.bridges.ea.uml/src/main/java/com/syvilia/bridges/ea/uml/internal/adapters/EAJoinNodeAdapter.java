/*
 * Adapts a UML join node through the element-adapter base with eight features, including the join
 * specification. In a writable context it also keeps a derived-feature adapter on that join
 * specification. The constructor fills a list of such derived adapters, and disconnectFromEA
 * disconnects each of them before handing off to the superclass. The adapt method finds an
 * existing adapter of this class on a model object.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class EAJoinNodeAdapter extends AbstractEAElementAdapter {

	final static Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
					UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
					UMLPackage.Literals.JOIN_NODE__JOIN_SPEC,
					UMLPackage.Literals.NAMED_ELEMENT__NAME,
					UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,
					UMLPackage.Literals.ACTIVITY_NODE__INCOMING,
					UMLPackage.Literals.ACTIVITY_NODE__IN_PARTITION,
					UMLPackage.Literals.ACTIVITY_NODE__OUTGOING)));
	
	/**
	 * Holds the derived-feature adapters this instance created, and stays empty in a read-only
	 * context because the constructor then adds none. Field initializers run after the super call
	 * returns, so the list already exists when the constructor body adds to it.
	 */
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<DerivedFeatureAdapter>();
	
	/**
	 * Each derived adapter is disconnected first, and then the superclass disconnect runs and its
	 * result is returned unchanged. The recursive flag is passed only to the superclass.
	 */
	@Override
	public boolean disconnectFromEA(boolean recursive) {
		for (DerivedFeatureAdapter adapter : derivedFeatureAdapters) {
			adapter.disconnect();
		}
		return super.disconnectFromEA(recursive);
	}

	/**
	 * Constructor for UMLJoinNode -> Synchronization adapter
	 */
	public EAJoinNodeAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);

		// A read-only context skips the derived adapter entirely. Nothing is created, so a later
		// disconnect has nothing extra to undo.
		if (!context.isReadonly()) {
			DerivedFeatureAdapter derivedFeatureAdapter_joinSpec = new DerivedFeatureAdapter(
					adaptedElement, UMLPackage.Literals.JOIN_NODE__JOIN_SPEC);
			// Registers a dependency that goes through the joinSpec reference to the value feature
			// of a LiteralString.
			derivedFeatureAdapter_joinSpec.addNavigatedDependency(
					UMLPackage.Literals.JOIN_NODE__JOIN_SPEC,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapters.add(derivedFeatureAdapter_joinSpec);
		}

	}

	/**
	 * Null in gives null out. Otherwise it returns the first attached adapter for this class, or
	 * null.
	 */
	static public EAJoinNodeAdapter adapt(EObject object) {
		if (object == null)
			return null;
		return (EAJoinNodeAdapter) EcoreUtil.getAdapter(object.eAdapters(),
				EAJoinNodeAdapter.class);

	}

}
