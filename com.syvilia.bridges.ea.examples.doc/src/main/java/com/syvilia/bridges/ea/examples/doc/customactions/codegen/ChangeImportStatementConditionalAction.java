/*
 * Turns the fixed List import in the codegen template into the conditional IF/ENDIF block, then
 * lays out the editors. Library.java and Book.java are opened first, so that the model search
 * finds their parts. The template stays on the left, and both Java editors are gathered into one
 * stack on its right. The template editor and then Book.java are opened again at the end.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.examples.doc.CheatSheetConstants;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;

import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IWorkbenchPage;

public class ChangeImportStatementConditionalAction extends AbstractCodegenCheatSheetAction
{
	@Override
	protected boolean shouldRun()
	{
		// Skips the step once the conditional block is in the template.
		int index = EditorActionUtil.getIndexOfTerm(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH, CheatSheetConstants.DYNAMICAL_LIST_IMPORT_STATEMENT, true);
		if(index == -1)
		{
			return true;
		}
		return false;
	}

	@Override
	public void run(IWorkbenchPage activePage, MApplication application, EModelService modelService)
	{
		// No anchor lookup precedes this call. The replacement targets the exact text that
		// AddImportStatementToTemplateAction inserted.
		EditorActionUtil.replaceAndHighlightText(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH, 
				CheatSheetConstants.LIST_IMPORT_STATEMENT, CheatSheetConstants.DYNAMICAL_LIST_IMPORT_STATEMENT);

		EditorActionUtil.syncResources();
		// Opened before the part lookup below, because the layout code needs an editor part for
		// each of the two generated files.
		EditorActionUtil.openEditorForFile(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.LIBRARY_JAVA_FILE_PATH);
		EditorActionUtil.openEditorForFile(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.BOOK_JAVA_FILE_PATH);
		
		List<MPart> editorParts = modelService.findElements(application, CheatSheetConstants.EDITOR_PART_ID, MPart.class, null);
		MPart codegenTemplateEditorPart = null, libraryJavaEditorPart = null, bookJavaEditorPart = null;
		
		for(MPart editorPart : editorParts)
		{
			if(CheatSheetConstants.CODEGEN_TEMPLATE_FILE_NAME.equals(editorPart.getLabel()))
			{
				codegenTemplateEditorPart = editorPart;
			}
			else if(CheatSheetConstants.LIBRARY_JAVA_FILE_NAME.equals(editorPart.getLabel()))
			{
				libraryJavaEditorPart = editorPart;
			}
			else if(CheatSheetConstants.BOOK_JAVA_FILE_NAME.equals(editorPart.getLabel()))
			{
				bookJavaEditorPart = editorPart;
			}
		}
		
		// All three editors must be found, or the layout step is skipped.
		if((codegenTemplateEditorPart == null) || (libraryJavaEditorPart == null) || (bookJavaEditorPart == null))
		{
			return;
		}
		
		MPartStack codegenParentPartStack = EditorActionUtil.getParentStack(codegenTemplateEditorPart);
		MPartStack libraryParentPartStack = EditorActionUtil.getParentStack(libraryJavaEditorPart);
		MPartStack bookParentPartStack = EditorActionUtil.getParentStack(bookJavaEditorPart);
		
		if(codegenParentPartStack == null)
		{
			codegenParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			codegenParentPartStack.getChildren().add(codegenTemplateEditorPart);
		}
		
		// Same rule as in the other codegen steps: Library.java gets a fresh stack when it has
		// none or shares the template's.
		if((libraryParentPartStack == codegenParentPartStack) || (libraryParentPartStack == null))
		{
			libraryParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			libraryParentPartStack.getChildren().add(libraryJavaEditorPart);
		}

		// Book.java joins the library stack unless it is already there, so both generated files
		// end up as tabs in the right-hand stack.
		if(bookParentPartStack != libraryParentPartStack)
		{
			libraryParentPartStack.getChildren().add(bookJavaEditorPart);
		}
		
		modelService.insert(libraryParentPartStack, codegenParentPartStack, EModelService.RIGHT_OF, SASH_RATIO);
		activePage.setPartState(activePage.getActivePartReference(), IWorkbenchPage.STATE_MAXIMIZED);
		EditorActionUtil.openEditorForFile(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH);
		EditorActionUtil.openEditorForFile(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.BOOK_JAVA_FILE_PATH);
	}
}
