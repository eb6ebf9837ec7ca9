/*
 * Opens the codegen template and Library.java, and highlights the java.util.List import in
 * Book.java. It then lays the editors out with the template on the left and Library.java and
 * Book.java sharing one stack on the right. Editor parts are found by tab label among the
 * compatibility editors, and if any of the three is missing the layout is skipped. The template
 * and then Book.java are opened again at the end.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;

import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IWorkbenchPage;

public class HighlightImportStatementInBookJavaFileAction extends AbstractCodegenCheatSheetAction {

	@Override
	public void run(IWorkbenchPage activePage, MApplication application, EModelService modelService) {

		// Open library template and Book java file in editors
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend");
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"src-gen/LibraryModel/Library/Library.java");
		// The search text starts with two line breaks and two tabs, so it only matches where the
		// import follows that exact whitespace in the generated file.
		EditorActionUtil.highlightText("SYVILIA EA-Bridge Live Codegen Example Project",
				"src-gen/LibraryModel/Library/Book.java", "\n\n\t\timport java.util.List;", true);

		// update ui
		EditorActionUtil.syncUI();

		// Get all open editors
		List<MPart> editorParts = modelService.findElements(application,
				"org.eclipse.e4.ui.compatibility.editor", MPart.class, null);
		MPart codegenTemplateEditorPart = null;
		MPart libraryJavaEditorPart = null;
		MPart bookJavaEditorPart = null;
		// Labels are compared exactly; with duplicate labels the last matching part in the list is
		// kept.
		for (MPart editorPart : editorParts) {
			if ("SampleCodegenTemplates.xtend".equals(editorPart
					.getLabel())) {
				codegenTemplateEditorPart = editorPart;
			} else if ("Library.java"
					.equals(editorPart.getLabel())) {
				libraryJavaEditorPart = editorPart;
			} else if ("Book.java"
					.equals(editorPart.getLabel())) {
				bookJavaEditorPart = editorPart;
			}
		}

		// Check if codegen template editor part and library.java is available
		if (codegenTemplateEditorPart == null || libraryJavaEditorPart == null || bookJavaEditorPart == null) {
			// The layout needs all three parts, so if one is missing the method stops after the
			// opening and highlighting steps.
			return;
		}

		// Place codegen template editor part next to library.java in order
		MPartStack codegenParentPartStack = EditorActionUtil.getParentStack(codegenTemplateEditorPart);
		MPartStack libraryParentPartStack = EditorActionUtil.getParentStack(libraryJavaEditorPart);
		MPartStack bookParentPartStack = EditorActionUtil.getParentStack(bookJavaEditorPart);

		// A template part without a parent stack is wrapped in a new one so that it can serve as
		// the anchor for insert.
		if (codegenParentPartStack == null) {
			codegenParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			codegenParentPartStack.getChildren().add(codegenTemplateEditorPart);
		}
		// Library.java needs a stack distinct from the template's; if it shares one, or has none,
		// it gets a new stack of its own.
		if (libraryParentPartStack == codegenParentPartStack || libraryParentPartStack == null) {
			libraryParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			libraryParentPartStack.getChildren().add(libraryJavaEditorPart);
		}
		// bookParentPartStack was read before any new stack was created, so when Library.java has
		// just been given a new stack this test is always true and Book.java joins it as a tab.
		if (bookParentPartStack != libraryParentPartStack) {
			libraryParentPartStack.getChildren().add(bookJavaEditorPart);
		}

		// The right-hand stack, which now holds Library.java and usually Book.java, is inserted
		// right of the template stack with a 0.45f split ratio.
		modelService.insert(libraryParentPartStack, codegenParentPartStack, EModelService.RIGHT_OF,
				0.45f);
		// Maximize the active part
		activePage.setPartState(activePage.getActivePartReference(), IWorkbenchPage.STATE_MAXIMIZED);

		// Give focus to codegen templates
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend");
		// Book.java is opened after the template, so it is the last editor this action opens.
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"src-gen/LibraryModel/Library/Book.java");
	}

}
