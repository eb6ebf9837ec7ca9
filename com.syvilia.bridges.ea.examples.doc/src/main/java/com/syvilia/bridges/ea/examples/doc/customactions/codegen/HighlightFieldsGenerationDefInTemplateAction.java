/*
 * Highlights the genType definition in the codegen template and "Media" in the generated
 * Library.java, then places those two editors side by side. After the highlights and a UI sync,
 * both editor parts are found by tab label among the compatibility editors. Each part is given its
 * own part stack where needed, and Library.java's stack is inserted to the right of the
 * template's. The active part is then maximized and the template is opened again at the end. If
 * either editor is not found by label, the layout steps are skipped but the highlights remain.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;

import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IWorkbenchPage;

public class HighlightFieldsGenerationDefInTemplateAction extends AbstractCodegenCheatSheetAction {

	@Override
	public void run(IWorkbenchPage activePage, MApplication application, EModelService modelService) {

		EditorActionUtil.highlightText("SYVILIA EA-Bridge Live Codegen Example Project",
				"src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend",
				"def genType(Property property)", true);
		
		EditorActionUtil.syncUI();
		
		// highlight text parts in library.java
		EditorActionUtil.highlightText("SYVILIA EA-Bridge Live Codegen Example Project",
				"src-gen/LibraryModel/Library/Library.java", "Media", true);

		// Get all open editors
		List<MPart> editorParts = modelService.findElements(application,
				"org.eclipse.e4.ui.compatibility.editor", MPart.class, null);
		MPart codegenTemplateEditorPart = null;
		MPart libraryJavaEditorPart = null;
		// Labels are compared exactly; if two open editors share a label, the later one in the
		// list is kept.
		for (MPart editorPart : editorParts) {
			if ("SampleCodegenTemplates.xtend".equals(editorPart
					.getLabel())) {
				codegenTemplateEditorPart = editorPart;
			} else if ("Library.java"
					.equals(editorPart.getLabel())) {
				libraryJavaEditorPart = editorPart;
			}
		}

		// Check if codegen template editor part and library.java is available
		if (codegenTemplateEditorPart == null || libraryJavaEditorPart == null) {
			// Without both parts there is nothing to place side by side, so the method ends here
			// with only the highlights applied.
			return;
		}

		// Place codegen template editor part next to library.java in order
		MPartStack codegenParentPartStack = EditorActionUtil.getParentStack(codegenTemplateEditorPart);
		MPartStack libraryParentPartStack = EditorActionUtil.getParentStack(libraryJavaEditorPart);
		// A part with no parent stack is wrapped in a fresh stack, so that insert below has a
		// container to position against.
		if (codegenParentPartStack == null) {
			codegenParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			codegenParentPartStack.getChildren().add(codegenTemplateEditorPart);
		}
		// If both editors sit in one stack, that stack cannot be placed beside itself, so
		// Library.java gets a new stack of its own; the same happens when it has no stack.
		if (libraryParentPartStack == codegenParentPartStack || libraryParentPartStack == null) {
			libraryParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			libraryParentPartStack.getChildren().add(libraryJavaEditorPart);
		}
		// Puts Library.java's stack to the right of the template's stack and splits the space
		// between them by the 0.45f ratio.
		modelService.insert(libraryParentPartStack, codegenParentPartStack, EModelService.RIGHT_OF,
				0.45f);
		// Maximize the active part
		activePage.setPartState(activePage.getActivePartReference(), IWorkbenchPage.STATE_MAXIMIZED);

		// Give focus to codegen templates
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend");
	}

}
