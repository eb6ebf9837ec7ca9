/*
 * Opens Library.eap, selects the category property in the UML editor, returns the editor to its
 * first page, and highlights the Resolved load-error marker in the problems view. The active
 * editor is captured before the selection call. switchToFirstPage is applied to it only when it is
 * a UMLEditor, once before and once after a UI sync.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.doc.utils.QuickFixUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.markers.MarkerViewUtil;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.editor.presentation.UMLEditor;

public class SelectCategoryAndSwitchEditorPageAction extends Action {

	@Override
	public void run() {
		EditorActionUtil.openEditorForFile(
				"SYVILIA EA-Bridge Live Validation Example Project",
				"model/Library.eap");
		Property category = UMLResourceUtil.getTypeLoadedInUmlEditor(Property.class, "category");
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Read before openInUMLEditor runs, so this is the editor that was active right after
		// Library.eap was opened.
		IEditorPart editor = activePage.getActiveEditor();
		if (category != null) {
			OpenEditorByURIHelper.openInUMLEditor(category, activePage);
		}
		if (editor instanceof UMLEditor) {
			switchToFirstPage(editor);
			EditorActionUtil.syncUI();
			// The page switch is repeated after the sync, once pending UI work from the selection
			// has run.
			switchToFirstPage(editor);
		}
		EditorActionUtil.showProblemsView();
		// Selects the first load-error marker whose message starts with "Resolved", if one
		// exists.
		IMarker marker = QuickFixUtil.getMarker("com.syvilia.bridges.ea.uml.loaderror", "Resolved.+");  
		if (marker != null) {
			MarkerViewUtil.showMarker(activePage, marker, true);
		}
	}

	/**
	 * Activates the first page of the multi-page editor by calling the
	 * protected setActivePage method via reflection.
	 */
	private void switchToFirstPage(IEditorPart editor) {
		try {
			// Scans only methods declared directly on MultiPageEditorPart and invokes each one
			// named setActivePage with 0. Any reflection failure is printed and ends the loop.
			for (Method method : MultiPageEditorPart.class.getDeclaredMethods()) {
				if ("setActivePage".equals(method.getName())) {
					method.setAccessible(true);
					method.invoke(editor, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
