/*
 * Highlights an attribute declaration expression in the codegen template and the field "public
 * Media media;" in Library.java, then shows the two editors side by side. After a UI sync, the
 * editor parts are found by tab label; if either is missing, the method ends with only the
 * highlights applied. Otherwise each part gets a distinct part stack, and Library.java's stack is
 * placed to the right of the template's. The active part is then maximized and the template is
 * opened again at the end.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;

import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IWorkbenchPage;

public class ShowEditorsSideBySideAction extends AbstractCodegenCheatSheetAction {

	@Override
	public void run(IWorkbenchPage activePage, MApplication application, EModelService modelService) {

		// highlight text parts in codegen template and library.java
		EditorActionUtil.highlightText("SYVILIA EA-Bridge Live Codegen Example Project",
				"src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend",
				"«a.visibilityAsString» «a.genType» «a.name»;", true);
		// Both highlights run before the layout, so they remain even when the layout below is
		// skipped.
		EditorActionUtil.highlightText("SYVILIA EA-Bridge Live Codegen Example Project",
				"src-gen/LibraryModel/Library/Library.java", "public Media media;", true);

		// update ui
		EditorActionUtil.syncUI();

		// Get all open editors
		List<MPart> editorParts = modelService.findElements(application,
				"org.eclipse.e4.ui.compatibility.editor", MPart.class, null);
		MPart codegenTemplateEditorPart = null;
		MPart libraryJavaEditorPart = null;
		// Labels are compared exactly; with duplicate labels the last matching part wins.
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
			return;
		}

		// Place codegen template editor part next to library.java in order
		MPartStack codegenParentPartStack = EditorActionUtil.getParentStack(codegenTemplateEditorPart);
		MPartStack libraryParentPartStack = EditorActionUtil.getParentStack(libraryJavaEditorPart);
		// A template part with no stack gets a new one, so that insert has an anchor.
		if (codegenParentPartStack == null) {
			codegenParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			codegenParentPartStack.getChildren().add(codegenTemplateEditorPart);
		}
		// Library.java gets its own new stack if it shares the template's stack or has none,
		// because RIGHT_OF placement needs two distinct stacks.
		if (libraryParentPartStack == codegenParentPartStack || libraryParentPartStack == null) {
			libraryParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			libraryParentPartStack.getChildren().add(libraryJavaEditorPart);
		}
		// 0.45f is the split ratio between the two stacks.
		modelService.insert(libraryParentPartStack, codegenParentPartStack, EModelService.RIGHT_OF,
				0.45f);
		// Maximize the active part
		activePage.setPartState(activePage.getActivePartReference(), IWorkbenchPage.STATE_MAXIMIZED);

		// Give focus to codegen templates
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend");
	}

}
