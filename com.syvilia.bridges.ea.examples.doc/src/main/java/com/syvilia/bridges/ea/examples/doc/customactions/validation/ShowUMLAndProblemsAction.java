/*
 * Shows the problems view, opens Library.eap, and runs the workbench build-clean action on the
 * active window. It then selects the category property in that window's active page if the
 * property is found.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.actions.BuildCleanAction;
import org.eclipse.uml2.uml.Property;

public class ShowUMLAndProblemsAction extends Action {

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		EditorActionUtil.showProblemsView();
		EditorActionUtil.openEditorForFile(
				"SYVILIA EA-Bridge Live Validation Example Project", 
				"model/Library.eap");
		// The clean action runs after the editor opens and before the category property is looked
		// up in the editor's model.
		BuildCleanAction ba = new BuildCleanAction(window);
		ba.run();
		Property category = UMLResourceUtil.getTypeLoadedInUmlEditor(Property.class, "category");
		if (category != null) {
			OpenEditorByURIHelper.openInUMLEditor(category, window.getActivePage());
		}
	}

}
