/*
 * Opens Library.eap from the live validation example project in its editor. When the UML class
 * AbstractMedia is found among the types the UML editor loaded, it is selected in the active page.
 * Otherwise only the editor is left open.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Class;

public class SelectAbstractMediaInUMLAction extends Action {

	@Override
	public void run() {
		EditorActionUtil.openEditorForFile(
				"SYVILIA EA-Bridge Live Validation Example Project", 
				"model/Library.eap");
		Class abstractmedia = UMLResourceUtil.getTypeLoadedInUmlEditor(Class.class, "AbstractMedia");
		if (abstractmedia != null) {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			OpenEditorByURIHelper.openInUMLEditor(abstractmedia, page);
		}
	}

}
