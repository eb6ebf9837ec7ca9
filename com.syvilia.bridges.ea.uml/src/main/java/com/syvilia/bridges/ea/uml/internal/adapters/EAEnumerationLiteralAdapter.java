/*
 * Adapts a UML enumeration literal through the attribute-adapter base and, when the context is
 * writable, tracks its specification as a derived feature. The constructor builds one
 * DerivedFeatureAdapter tied to the specification and to the value of each literal kind, and
 * stores it in a list. disconnectFromEA later disconnects every stored entry before running the
 * base disconnect, and adapt recovers the instance from a model object.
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

public class EAEnumerationLiteralAdapter extends AbstractEAAttributeAdapter  {
	
	static final Set<EStructuralFeature> LISTENER_FEATURES = 
			Collections.unmodifiableSet(new HashSet<EStructuralFeature>(Arrays.asList(
					
				EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
				
				UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
				UMLPackage.Literals.INSTANCE_SPECIFICATION__SPECIFICATION,
				UMLPackage.Literals.NAMED_ELEMENT__NAME,
				UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY)));

	/**
	 * Filled only by the constructor, and left empty in a read-only context, so the loop in
	 * disconnectFromEA then does nothing. Field initializers run after super() returns and before
	 * the constructor body, so the list exists when the body adds to it.
	 */
	private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<>();

	/**
	 * Disconnects the derived adapters first, then returns whatever the base disconnect returns
	 * for the same recursive flag.
	 */
	@Override
	public boolean disconnectFromEA(boolean recursive) {
		for (DerivedFeatureAdapter adapter : derivedFeatureAdapters) {
			adapter.disconnect();
		}
		return super.disconnectFromEA(recursive);
	}
	
	public EAEnumerationLiteralAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
		
		if (!context.isReadonly()) {
			DerivedFeatureAdapter derivedFeatureAdapter_specification = new DerivedFeatureAdapter(adaptedElement, UMLPackage.Literals.INSTANCE_SPECIFICATION__SPECIFICATION);
			// Each call pairs the specification reference with the value attribute of one literal
			// kind: string, integer, boolean and real.
			derivedFeatureAdapter_specification.addNavigatedDependency(
					UMLPackage.Literals.INSTANCE_SPECIFICATION__SPECIFICATION,
					UMLPackage.Literals.LITERAL_STRING__VALUE);
			derivedFeatureAdapter_specification.addNavigatedDependency(
					UMLPackage.Literals.INSTANCE_SPECIFICATION__SPECIFICATION,
					UMLPackage.Literals.LITERAL_INTEGER__VALUE);
			derivedFeatureAdapter_specification.addNavigatedDependency(
					UMLPackage.Literals.INSTANCE_SPECIFICATION__SPECIFICATION,
					UMLPackage.Literals.LITERAL_BOOLEAN__VALUE);
			derivedFeatureAdapter_specification.addNavigatedDependency(
					UMLPackage.Literals.INSTANCE_SPECIFICATION__SPECIFICATION,
					UMLPackage.Literals.LITERAL_REAL__VALUE);
			derivedFeatureAdapters.add(derivedFeatureAdapter_specification);
		}
	}
	
	public static EAEnumerationLiteralAdapter adapt(EObject object) {
		if (object == null) 
			return null;
		return (EAEnumerationLiteralAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAEnumerationLiteralAdapter.class);
	}
	
}
