/*
 * Shows the BookCategory enumeration loaded in the UML editor in the EA project view via EAFacade,
 * and does nothing when it is not found.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.examples.doc.utils.DialogUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;
import com.syvilia.bridges.ea.integration.EAFacade;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.uml2.uml.Enumeration;

public class SelectBookCategoryInEAAction extends Action {

	@Override
	public void run() {
		Enumeration bookCategory = UMLResourceUtil.getTypeLoadedInUmlEditor(Enumeration.class, "BookCategory");  
		if (bookCategory != null) {
			try {
				EAFacade.showElementInEAProjectView(bookCategory, Display.getDefault().getActiveShell());
			} catch (NoClassDefFoundError ncdfe) {
				ncdfe.printStackTrace();
				DialogUtil.displayEAStartupFailedMessage();
			}
		}
	}

}
