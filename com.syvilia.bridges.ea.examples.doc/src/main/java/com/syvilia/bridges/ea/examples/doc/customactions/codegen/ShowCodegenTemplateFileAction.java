/*
 * Opens the example project's SampleCodegenTemplates.xtend in an editor.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;

import org.eclipse.jface.action.Action;

public class ShowCodegenTemplateFileAction extends Action {

	@Override
	public void run() {
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend");
	}

}
