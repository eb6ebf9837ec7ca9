/*
 * Tells whether an EMF object is a UML pseudostate of kind fork or join; null and any other object
 * or kind give false.
 */
package com.syvilia.bridges.ea.uml.utils;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;

public class UMLStatesHelper {

	public static boolean isForkOrJoinVertex(EObject element) {
		if (!(element instanceof Pseudostate)) {
			return false;
		}
		PseudostateKind kind = ((Pseudostate)element).getKind();		
		// A null kind differs from both literals, so it also returns false.
		if (PseudostateKind.JOIN_LITERAL != kind 
				&& PseudostateKind.FORK_LITERAL != kind) {
			return false;
		}
		return true;
	}
	
}
