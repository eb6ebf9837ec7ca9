/*
 * Finds "class Library" in the generated Library.java and highlights only the word Library that
 * follows it.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;

import org.eclipse.jface.action.Action;

public class ShowLibrarySourcecodeFileAction extends Action {

	@Override
	public void run() {

		// focus on Library term
		int index = EditorActionUtil.getIndexOfTerm("SYVILIA EA-Bridge Live Codegen Example Project",
				"src-gen/LibraryModel/Library/Library.java", "class Library", false);
		// A missing term gives a negative index; without this check, -1 would become 5 and the
		// wrong text would be highlighted.
		if (index < 0) {
			return;
		}
		// skip "class "
		index += 6;
		// For example, if "class Library" starts at 120, skipping "class " gives 126, and a length
		// of 7 selects exactly "Library".
		EditorActionUtil.highlightTextByIndex("SYVILIA EA-Bridge Live Codegen Example Project",
				"src-gen/LibraryModel/Library/Library.java", index,
				"Library".length());
		EditorActionUtil.syncUI();
	}

}
