/*
 * Highlights the method signature that generates classes in the codegen template, then calls
 * syncUI, with no shouldRun guard and no change to the editor layout.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.examples.doc.CheatSheetConstants;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;

import org.eclipse.jface.action.Action;

public class HighlightClassGenerationDefInTemplateAction extends Action
{
	public void run()
	{
		EditorActionUtil.highlightText(CheatSheetConstants.CODEGEN_EXAMPLE_PROJECT_NAME, CheatSheetConstants.CODEGEN_TEMPLATE_FILE_PATH, 
				CheatSheetConstants.GENERATE_CLASSES_SEARCH_TERM, true);
		
		EditorActionUtil.syncUI();
	}
}
