package com.syvilia.bridges.ea.examples.runtime.internal.validation;

import java.util.Map;

import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Runs the validators of the EMF registry (UML2 registers its UMLValidator there) on a model,
 * the stereotype applications of each element included. Elements are labelled by their qualified
 * names.
 */
public class UMLDiagnostician extends Diagnostician {

	public static final UMLDiagnostician INSTANCE = new UMLDiagnostician();

	protected UMLDiagnostician() {
		super();
	}

	@Override
	public String getObjectLabel(EObject eObject) {
		if (eObject instanceof NamedElement && ((NamedElement) eObject).getQualifiedName() != null) {
			return ((NamedElement) eObject).getQualifiedName();
		}
		return super.getObjectLabel(eObject);
	}

	@Override
	public boolean validate(EClass eClass, EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
		boolean result = super.validate(eClass, eObject, diagnostics, context);
		if (eObject instanceof Element && (result || diagnostics != null)) {
			for (EObject application : ((Element) eObject).getStereotypeApplications()) {
				result &= validate(application, diagnostics, context);
			}
		}
		return result;
	}
}
