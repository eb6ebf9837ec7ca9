/*
 * Shows the problems view and runs the quick fix wizard for the validation diagnostic marker whose
 * message matches the regex starting with Abstract class 'Media' should. It then opens Library.eap
 * and, if the AbstractMedia class is found among the UML editor's loaded types, selects it in the
 * active page.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.doc.utils.QuickFixUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Class;

public class QuickFixForMediaIssueAction extends Action {

	@Override
	public void run() {
		EditorActionUtil.showProblemsView();
		QuickFixUtil.runQuickFixWizard(
				"com.syvilia.bridges.ea.examples.runtime.validation.diagnostic", 
				"Abstract class 'Media' should.+");
		EditorActionUtil.openEditorForFile(
				"SYVILIA EA-Bridge Live Validation Example Project", 
				"model/Library.eap");
		// Sits between opening the editor and searching its loaded model for AbstractMedia.
		EditorActionUtil.syncUI();
		Class abstractmedia = UMLResourceUtil.getTypeLoadedInUmlEditor(Class.class, "AbstractMedia");
		if (abstractmedia != null) {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			OpenEditorByURIHelper.openInUMLEditor(abstractmedia, page);
		}
	}

}
