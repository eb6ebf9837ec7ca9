/*
 * Opens Library.eap and selects the length property in the UML editor when it is found. It then
 * shows the problems view and highlights the validation diagnostic marker whose message matches
 * Attribute 'length' followed by at least one character. Both the selection and the marker use the
 * page that was active after the editor opened.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.doc.utils.QuickFixUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.markers.MarkerViewUtil;
import org.eclipse.uml2.uml.Property;

public class SelectLengthInUMLAction extends Action {

	@Override
	public void run() {
		EditorActionUtil.openEditorForFile(
				"SYVILIA EA-Bridge Live Validation Example Project", 
				"model/Library.eap");
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		Property length = UMLResourceUtil.getTypeLoadedInUmlEditor(Property.class, "length");
		if (length != null) {
			OpenEditorByURIHelper.openInUMLEditor(length, activePage);
		}
		EditorActionUtil.showProblemsView();
		// Syncs the UI after the problems view appears and before its marker is looked up and
		// shown.
		EditorActionUtil.syncUI();
		IMarker marker = QuickFixUtil.getMarker("com.syvilia.bridges.ea.examples.runtime.validation.diagnostic", "Attribute 'length'.+");  
		if (marker != null) {
			MarkerViewUtil.showMarker(activePage, marker, true);
		}
	}

}
