/*
 * Turns the warning severity into error in the example project's SampleValidationRules.java by
 * passing the project name, file path, and old and new severity texts to
 * EditorActionUtil.replaceAndHighlightText.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;

import org.eclipse.jface.action.Action;

public class ChangeSeverityAction extends Action {

	@Override
	public void run() {
		EditorActionUtil.replaceAndHighlightText(
				"SYVILIA EA-Bridge Live Validation Example Project", 
				"src/com/syvilia/bridges/ea/example/validation/SampleValidationRules.java", 
				"(severity = Severity.warning)", 
				"(severity = Severity.error)");
	}
	
}
