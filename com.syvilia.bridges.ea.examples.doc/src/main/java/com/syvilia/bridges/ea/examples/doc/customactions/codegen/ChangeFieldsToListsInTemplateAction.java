/*
 * Adds a multivalued branch to the template's genType method, right after the return "void"
 * anchor, so that list-typed attributes generate List<Type>. The flow matches the import step:
 * look up the anchor with FileUtil, insert and highlight the snippet, run syncResources, and
 * highlight List<Media> in the regenerated Library.java. The template and Library.java editors are
 * then rearranged side by side, with a new stack created whenever the template has none or both
 * share one.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.examples.doc.CheatSheetConstants;
import com.syvilia.bridges.ea.examples.doc.utils.DialogUtil;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.internal.utils.FileUtil;

import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IWorkbenchPage;

public class ChangeFieldsToListsInTemplateAction extends AbstractCodegenCheatSheetAction
{
	@Override
	protected boolean shouldRun()
	{
		int index = EditorActionUtil.getIndexOfTerm(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH, CheatSheetConstants.GENERATE_LISTS_IMPLEMENTATION, true);
		// The snippet already being present means the step ran before, so it is skipped to avoid a
		// duplicate branch.
		if(index == -1)
		{
			return true;
		}
		return false;
	}

	@Override
	public void run(IWorkbenchPage activePage, MApplication application, EModelService modelService)
	{
		int index = -1;
		try
		{
			index = FileUtil.getIndexOfTerm(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH, CheatSheetConstants.GENERATE_LISTS_SEARCH_TERM);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// A missing anchor, or an exception during the lookup, leaves index at -1, which leads to
		// the modification-failed dialog.
		if(index < 0)
		{
			DialogUtil.displayContentModificationFailedMessage();
			return;
		}
		
		// The anchor is 13 characters long, so a match at 100 puts the insertion at 113, just
		// after the closing quote.
		index += CheatSheetConstants.GENERATE_LISTS_SEARCH_TERM.length();
		EditorActionUtil.addAndHighlightText(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH,
				index, CheatSheetConstants.GENERATE_LISTS_IMPLEMENTATION);
		EditorActionUtil.syncResources();
		EditorActionUtil.highlightText(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.LIBRARY_JAVA_FILE_PATH, CheatSheetConstants.NEW_LIST_FIELD, true);
		
		EditorActionUtil.syncUI();
		
		// Editors are matched by tab label. The later of two editors with the same label wins.
		List<MPart> editorParts = modelService.findElements(application, CheatSheetConstants.EDITOR_PART_ID, MPart.class, null);
		MPart codegenTemplateEditorPart = null, libraryJavaEditorPart = null;
		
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
		}
		
		if((codegenTemplateEditorPart == null) || (libraryJavaEditorPart == null))
		{
			return;
		}
		
		MPartStack codegenParentPartStack = EditorActionUtil.getParentStack(codegenTemplateEditorPart);
		MPartStack libraryParentPartStack = EditorActionUtil.getParentStack(libraryJavaEditorPart);
		
		if(codegenParentPartStack == null)
		{
			codegenParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			codegenParentPartStack.getChildren().add(codegenTemplateEditorPart);
		}
		
		// Library.java needs its own stack for the side-by-side split, whether it shares the
		// template's stack or has none.
		if((libraryParentPartStack == codegenParentPartStack) || (libraryParentPartStack == null))
		{
			libraryParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			libraryParentPartStack.getChildren().add(libraryJavaEditorPart);
		}

		// The library stack goes right of the template stack, and SASH_RATIO sets how the space is
		// divided.
		modelService.insert(libraryParentPartStack, codegenParentPartStack, EModelService.RIGHT_OF, SASH_RATIO);
		activePage.setPartState(activePage.getActivePartReference(), IWorkbenchPage.STATE_MAXIMIZED);
		EditorActionUtil.openEditorForFile(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH);

	}

}
