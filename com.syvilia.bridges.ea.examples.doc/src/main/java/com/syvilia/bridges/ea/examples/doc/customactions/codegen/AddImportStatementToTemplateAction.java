/*
 * Inserts a java.util.List import into the codegen template just after its package declaration,
 * then shows the template and the generated Library.java side by side. The package line is found
 * in the file content through FileUtil. The import is inserted and highlighted in the template,
 * syncResources runs, and the same import is highlighted in Library.java. Finally Library.java's
 * editor stack is inserted to the right of the template's stack, and the template editor is
 * reopened.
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

public class AddImportStatementToTemplateAction extends AbstractCodegenCheatSheetAction
{
	@Override
	protected boolean shouldRun()
	{
		int index = EditorActionUtil.getIndexOfTerm(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH, CheatSheetConstants.LIST_IMPORT_STATEMENT, true);
		// -1 means the import is not yet in the template, so the step runs. Any other index means
		// it was already added, and rerunning would insert a second copy.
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
			index = FileUtil.getIndexOfTerm(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH, CheatSheetConstants.PACKAGE_DECLARATION);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Negative when the package line is gone or the lookup threw. The user is shown a dialog
		// instead of getting an insertion at an arbitrary offset.
		if(index < 0)
		{
			DialogUtil.displayContentModificationFailedMessage();
			return;
		}
		
		// Steps past the anchor so the text lands after its last character, e.g. a match at 0
		// becomes 24, the length of the package line.
		index += CheatSheetConstants.PACKAGE_DECLARATION.length();
		EditorActionUtil.addAndHighlightText(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH,
				index, CheatSheetConstants.LIST_IMPORT_STATEMENT);
		EditorActionUtil.syncResources();
		EditorActionUtil.highlightText(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.LIBRARY_JAVA_FILE_PATH, CheatSheetConstants.LIST_IMPORT_STATEMENT, true);
		
		EditorActionUtil.syncUI();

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
		
		// If either editor is not open, the text change stays but the layout is left alone.
		if((codegenTemplateEditorPart == null) || (libraryJavaEditorPart == null))
		{
			return;
		}
		
		MPartStack codegenParentPartStack = EditorActionUtil.getParentStack(codegenTemplateEditorPart);
		MPartStack libraryParentPartStack = EditorActionUtil.getParentStack(libraryJavaEditorPart);
		
		// A template editor without a parent stack gets a new stack, so that insert has a stack to
		// place the other stack beside.
		if(codegenParentPartStack == null)
		{
			codegenParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			codegenParentPartStack.getChildren().add(codegenTemplateEditorPart);
		}
		
		// When both editors share a stack, Library.java is put into a new stack of its own so the
		// two can be split rather than tabbed.
		if((libraryParentPartStack == codegenParentPartStack) || (libraryParentPartStack == null))
		{
			libraryParentPartStack = (MPartStack) modelService.createModelElement(MPartStack.class);
			libraryParentPartStack.getChildren().add(libraryJavaEditorPart);
		}

		modelService.insert(libraryParentPartStack, codegenParentPartStack, EModelService.RIGHT_OF, SASH_RATIO);
		// Maximizes the active part after the split, then the template editor is opened again.
		activePage.setPartState(activePage.getActivePartReference(), IWorkbenchPage.STATE_MAXIMIZED);
		EditorActionUtil.openEditorForFile(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH);

	}

}
