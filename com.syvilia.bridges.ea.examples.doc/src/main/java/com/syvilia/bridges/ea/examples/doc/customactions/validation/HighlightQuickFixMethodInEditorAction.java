/*
 * Asks EditorActionUtil.highlightText to mark the fixRenameAbstractClass text in the example
 * project's SampleValidationRules.java, passing true as the final flag.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;

import org.eclipse.jface.action.Action;

public class HighlightQuickFixMethodInEditorAction extends Action {

	@Override
	public void run() {
		EditorActionUtil.highlightText(
				"SYVILIA EA-Bridge Live Validation Example Project", 
				"src/com/syvilia/bridges/ea/example/validation/SampleValidationRules.java", 
				"fixRenameAbstractClass",
				true);
	}

}
