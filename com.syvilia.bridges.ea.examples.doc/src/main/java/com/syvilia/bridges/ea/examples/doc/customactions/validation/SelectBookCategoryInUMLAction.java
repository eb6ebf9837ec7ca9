/*
 * Opens Library.eap from the live validation example project and looks up the BookCategory
 * enumeration among the UML editor's loaded types. When present, the enumeration is selected in
 * the UML editor of the active workbench page. When it is missing, only the opened editor remains.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Enumeration;

public class SelectBookCategoryInUMLAction extends Action {

	@Override
	public void run() {
		EditorActionUtil.openEditorForFile(
				"SYVILIA EA-Bridge Live Validation Example Project", 
				"model/Library.eap");
		Enumeration bookCategory = UMLResourceUtil.getTypeLoadedInUmlEditor(Enumeration.class, "BookCategory");
		if (bookCategory != null) {
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			OpenEditorByURIHelper.openInUMLEditor(bookCategory, activePage);
		}
	}

}
