/*
 * Opens the example's Library.eap and, in the UML editor, opens first the media property and then
 * the Library class.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Property;

public class SelectLibraryInUMLAction extends Action {

	public void run() {
		// open Library.eap in the UML editor with highlighted Media type
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"model/Library.eap");
		Property media = UMLResourceUtil.getTypeLoadedInUmlEditor(Property.class, "media");
		// Library is looked up only when media was found, so a missing media property skips both
		// openings in the UML editor.
		if (media != null) {
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			OpenEditorByURIHelper.openInUMLEditor(media, activePage);
			org.eclipse.uml2.uml.Class library = UMLResourceUtil.getTypeLoadedInUmlEditor(
					org.eclipse.uml2.uml.Class.class, "Library");
			if (library != null) {
				// Library is opened second, after media.
				OpenEditorByURIHelper.openInUMLEditor(library, activePage);
			}
		}
	}

}
