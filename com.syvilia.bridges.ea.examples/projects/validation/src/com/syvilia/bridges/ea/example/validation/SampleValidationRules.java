package com.syvilia.bridges.ea.example.validation;

import com.syvilia.bridges.ea.examples.runtime.validation.EAValidation;
import com.syvilia.bridges.ea.examples.runtime.validation.Quickfix;
import com.syvilia.bridges.ea.examples.runtime.validation.Severity;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;

/* XXX Without the tutorial (Help > Cheat Sheets... > SYVILIA EA-Bridge), try these steps:
 * 1. Open the Problems view: the build has reported the problems of model/Library.eap.
 * 2. Change the severity of checkAttributeType below to Severity.error and save: the problem turns into an error.
 * 3. Select the problem of the class 'Media' and choose Quick Fix: the class is renamed to 'AbstractMedia'.
 * */
/**
 * The validation rules of model/Library.eap. Whenever the model or this class changes, the build
 * runs every method annotated with @EAValidation on every element of the model: a returned text
 * is a problem of that element (Problems view), null means the element is fine. A rule may name
 * quick fixes, methods annotated with @Quickfix; a quick fix that returns true saves the model.
 */
public class SampleValidationRules {

	@EAValidation(severity = Severity.warning)
	public String checkAttributeType(Element element) {
		if (element instanceof Property && ((Property) element).getType() == null
				&& element.getOwner() instanceof Class) {
			Property attribute = (Property) element;
			return "Attribute '" + attribute.getName() + "' of class '" + ((NamedElement) attribute.getOwner()).getName()
					+ "' has no type";
		}
		return null;
	}

	@EAValidation(quickfix = "renameAbstractClass")
	public String checkAbstractClassName(Element element) {
		if (element instanceof Class && ((Class) element).isAbstract()
				&& !((Class) element).getName().startsWith("Abstract")) {
			return "Abstract class '" + ((Class) element).getName() + "' should have a name starting with 'Abstract'";
		}
		return null;
	}

	@Quickfix(id = "renameAbstractClass", label = "Rename the class to start with 'Abstract'")
	public Boolean fixRenameAbstractClass(Element element) {
		Class abstractClass = (Class) element;
		abstractClass.setName("Abstract" + abstractClass.getName());
		return Boolean.TRUE;
	}
}
