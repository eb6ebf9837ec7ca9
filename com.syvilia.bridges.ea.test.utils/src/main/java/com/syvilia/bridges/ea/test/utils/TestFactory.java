package com.syvilia.bridges.ea.test.utils;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

public class TestFactory {
	
	/**
	 * Convenience method for creating elements of the same type like in the UML2 API, but using EMF reflection.
	 * I.e., for "StateMachine" elements it works in the same way as "createStateMachine()" in the UML2 API.
	 * Returned elements are already cast to the appropriate class. 
	 * 
	 * @param type
	 * 		The class whose simple name is looked up in the UML and Ecore packages.
	 * @param name
	 * 		The name of the new element; if null, a unique name is generated.
	 * @return The new element.
	 */
	public static <T extends EObject> T newElement(Class<T> type, String name) {
		// UML is searched before Ecore, so a simple name defined in both resolves to the UML
		// class. A classifier that is not an EClass fails the cast.
		EClass eClass = (EClass) UMLPackage.eINSTANCE.getEClassifier(type.getSimpleName());
		if (eClass != null) {
			return newElement(eClass, name);
		}
		
		eClass = (EClass) EcorePackage.eINSTANCE.getEClassifier(type.getSimpleName());
		if (eClass != null) {
			return newElement(eClass, name);
		}
		
		// Reached for any class whose simple name matches no classifier in either package.
		throw new UnsupportedOperationException(
				"Please specify EPackage here for: "+type.getName());
	}
	
	public static <T extends EObject> T newElement(Class<T> type) {
		return newElement(type, null);
	}
	
	public static <T extends EObject> T newElement(EClass eClass) {
		return newElement(eClass, null);
	}
	
	/**
	 * Convenience method for creating elements of the same type like in the UML2 API, but using EMF reflection.
	 * I.e., for "StateMachine" elements it works in the same way as "createStateMachine()" in the UML2 API.
	 * The returned element is cast to the type expected by the caller. 
	 * 
	 * @param eClass
	 * 		The EClass of the new element.
	 * @param name
	 * 		The name (or comment body) of the new element; if null, a unique one is generated.
	 * @return The new element.
	 */
	public static <T extends EObject> T newElement(EClass eClass, String name) {
		// The cast is unchecked; if T does not fit eClass, the ClassCastException surfaces at the
		// caller's assignment.
		final EObject newElement = EcoreUtil.create(eClass);
		@SuppressWarnings("unchecked")
		final T result = (T) newElement;
		
		// Comment has no name, so its generated or given text goes into the body instead.
		if (UMLPackage.Literals.NAMED_ELEMENT.isInstance(newElement)) {
			((NamedElement) result).setName(formatName(name, eClass));
		}
		else if (EcorePackage.Literals.ENAMED_ELEMENT.isInstance(newElement)) {
			((ENamedElement) result).setName(formatName(name, eClass));
		}
		else if (UMLPackage.Literals.COMMENT.isInstance(newElement)) {
			((Comment) result).setBody(formatName(name, eClass));
		}
		else if (name != null) {
			// Elements without a name or body only accept a null name.
			throw new IllegalArgumentException(
					"Cannot set a name to an element of this type: "+
					eClass.getEPackage().getName() + "::"+ eClass.getName());
		}
		
		return result;
	}
	
	private static String formatName(String name, EClass eClass) {
		if (name == null) {
			// Yields e.g. "newStateMachine_<millis>_0"; the name is only generated when none is
			// given.
			return "new"+eClass.getName()+"_"+createUniqueString();
		}
		return name;
	}
	
	private static int counter = 0;
	
	/**
	 * Synchronized so concurrent callers never share a counter value. The counter keeps strings
	 * distinct within the same millisecond.
	 */
	public static synchronized String createUniqueString() {
		return String.valueOf(System.currentTimeMillis()+"_"+ (counter++));
	}

	
}
