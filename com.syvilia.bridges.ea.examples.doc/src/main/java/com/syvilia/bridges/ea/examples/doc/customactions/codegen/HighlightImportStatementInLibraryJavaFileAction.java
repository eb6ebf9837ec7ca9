/*
 * Opens the codegen template, Library.java and Book.java, and arranges them with the template on
 * the left and the two Java files sharing a stack on the right. It then highlights the conditional
 * java.util.List import in the template and the matching import in Library.java. The highlighting
 * only runs after the layout and maximize steps. If any of the three editors cannot be found by
 * label, the method returns before highlighting anything.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;

import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IWorkbenchPage;

public class HighlightImportStatementInLibraryJavaFileAction extends AbstractCodegenCheatSheetAction {

	@Override
	protected void run(IWorkbenchPage activePage, MApplication application, EModelService modelService) {
		// Open library template, Library and Book java files in editors
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend");
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"src-gen/LibraryModel/Library/Library.java");
		// All three files are opened first, so that their editor parts exist when the model is
		// searched below.
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"src-gen/LibraryModel/Library/Book.java");
		// update ui
		EditorActionUtil.syncUI();

		// Get all open editors
		List<MPart> editorParts = modelService.findElements(application,
				"org.eclipse.e4.ui.compatibility.editor", MPart.class, null);
		MPart codegenTemplateEditorPart = null;
		MPart libraryJavaEditorPart = null;
		MPart bookJavaEditorPart = null;
		// Labels are compared exactly; a later part with the same label replaces an earlier one.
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
			// Returning here also skips both highlight calls at the end of the method.
			return;
		}

		// Place codegen template editor part next to library.java in order
		MPartStack codegenParentPartStack = EditorActionUtil.getParentStack(codegenTemplateEditorPart);
		MPartStack libraryParentPartStack = EditorActionUtil.getParentStack(libraryJavaEditorPart);
		MPartStack bookParentPartStack = EditorActionUtil.getParentStack(bookJavaEditorPart);

		// A template part without a stack gets a new one, so that insert has an anchor.
		if (codegenParentPartStack == null) {
			codegenParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			codegenParentPartStack.getChildren().add(codegenTemplateEditorPart);
		}
		// Library.java is moved into its own new stack when it shares the template's stack or has
		// none; otherwise the two could not be placed side by side.
		if (libraryParentPartStack == codegenParentPartStack || libraryParentPartStack == null) {
			libraryParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			libraryParentPartStack.getChildren().add(libraryJavaEditorPart);
		}
		// bookParentPartStack was read before any new stack was made, so after a new Library stack
		// is created this test is always true and Book.java joins it.
		if (bookParentPartStack != libraryParentPartStack) {
			libraryParentPartStack.getChildren().add(bookJavaEditorPart);
		}

		modelService.insert(libraryParentPartStack, codegenParentPartStack, EModelService.RIGHT_OF,
				0.45f);
		// Maximize the active part
		activePage.setPartState(activePage.getActivePartReference(), IWorkbenchPage.STATE_MAXIMIZED);

		// The search text is the template's IF/ENDIF block around the import, including its line
		// breaks and tabs, so it must match the template's whitespace exactly.
		EditorActionUtil.highlightText("SYVILIA EA-Bridge Live Codegen Example Project",
				"src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend",
				"«IF !c.ownedAttributes.filter[type != null && multivalued].empty»\n\n\t\t\timport java.util.List;\n\t\t«ENDIF»", true);
		
		// Uses the same leading-whitespace import text as the Book.java action, here applied to
		// Library.java, as the last step.
		EditorActionUtil.highlightText("SYVILIA EA-Bridge Live Codegen Example Project",
				"src-gen/LibraryModel/Library/Library.java", "\n\n\t\timport java.util.List;", true);
	}

}
