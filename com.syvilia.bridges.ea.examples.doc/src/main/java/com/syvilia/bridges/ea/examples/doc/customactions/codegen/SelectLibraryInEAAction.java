/*
 * Finds the loaded Library UML class and asks the EA integration to show it in the EA project
 * view; it does nothing when the class is not found.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.examples.doc.utils.DialogUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;
import com.syvilia.bridges.ea.integration.EAFacade;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public class SelectLibraryInEAAction extends Action {

	@Override
	public void run() {
		org.eclipse.uml2.uml.Class library = UMLResourceUtil.getTypeLoadedInUmlEditor(org.eclipse.uml2.uml.Class.class,
				"Library");
		if (library != null) {
			try {
				EAFacade.showElementInEAProjectView(library, Display.getDefault()
						.getActiveShell());
			} catch (java.lang.NoClassDefFoundError ncdfe) {
				// A NoClassDefFoundError from the EA integration is printed and reported through a
				// startup-failure dialog instead of being passed on.
				ncdfe.printStackTrace();
				DialogUtil.displayEAStartupFailedMessage();
			}
		}
	}

}
