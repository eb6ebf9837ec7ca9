/*
 * Extends the SysML element contributor for UML packages, supplying a display label and a
 * registration tied to the Package metaclass.
 */
package com.syvilia.bridges.ea.uml.sysml;

import org.eclipse.uml2.uml.UMLPackage;

/**
 * An Element Contributor realising SysML semantics over EA.
 *
 */
@Deprecated
public class SysMLPackageContributor extends SysMLElementContributor {
	

	@Override
	public String getLabel() {
		return "SysML Element Contributor for Packages";
	}

	@Override
	public ElementContribution registerForType() {
		// The registration is keyed on the metaclass literal of UML Package.
		return new ElementContribution(UMLPackage.Literals.PACKAGE, 0);
	}

}
