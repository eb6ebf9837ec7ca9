package com.syvilia.bridges.ea.examples.doc.utils;

import com.syvilia.bridges.ea.examples.internal.utils.FileUtil;

import java.io.IOException;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Tutorial helpers that edit project files and show the result in a text editor of the active
 * page; most errors are printed, not thrown.
 */
public class EditorActionUtil {

	/**
	 * Opens the normal eclipse editor for the given file.
	 */
	public static IEditorPart openEditorForFile(String projectName, String filePath) {
		// A file that cannot be resolved yields null without opening anything.
		if (FileUtil.getFile(projectName, filePath) == null) {
			return null;
		}
		try {
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			return IDE.openEditor(activePage, FileUtil.getFile(projectName, filePath));
		} catch (PartInitException pie) {
			pie.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Highlights the specified term, if found, in the given resource.
	 * Opens an associated plain text editor, if none is open.
	 */
	public static void highlightText(String projectName, String filePath, String text, boolean trimWhitespaces) {
		// The editor is saved first, so the file offsets found by FileUtil match the text shown in
		// the editor.
		IEditorPart editorPart = openOrSaveTextEditor(projectName, filePath);
		if (editorPart == null || text == null) {
			return;
		}

		// Trimming affects both the search and the selection length, e.g. "  foo " selects 3
		// characters.
		String highlightText = (trimWhitespaces) ? text.trim() : text;
		
		try {
			int index = FileUtil.getIndexOfTerm(projectName, filePath, highlightText);
			// When the term is not found, the caret moves to the start and nothing is selected.
			if (index < 0) {
				((ITextEditor) editorPart).selectAndReveal(0, 0);
			}
			else {
				((ITextEditor) editorPart).selectAndReveal(index, highlightText.length());
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Highlights the text defined by the given index and length,
	 * in the given resource. Opens an associated plain text editor, if none is open.
	 */	
	public static void highlightTextByIndex(String projectName, String filePath, int index, int length) {
		IEditorPart editorPart = openOrSaveTextEditor(projectName, filePath);
		// A negative index or length leaves the editor unchanged.
		if (editorPart == null || index < 0 || length < 0) {
			return;
		}
		
		if (index >= 0) {
			((ITextEditor) editorPart).selectAndReveal(index, length);
		}
	}
	
	/**
	 * Returns the index of the specified term, if found, within the given resource.
	 */
	public static int getIndexOfTerm(String projectName, String filePath, String term, boolean trimWhitespaces) {
		IEditorPart editorPart = openOrSaveTextEditor(projectName, filePath);
		if (editorPart == null || term == null) {
			return -1;
		}
		
		String searchTerm = (trimWhitespaces) ? term.trim() : term;

		try {
			return FileUtil.getIndexOfTerm(projectName, filePath, searchTerm);
		}
		catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Removes the given text in the specified resource and replaces it with newText,
	 * then saves the file and shows/highlights the new text in an associated plain text editor.
	 */
	public static void replaceAndHighlightText(String projectName, String filePath, String textToBeRemoved, String newText) {
		IEditorPart editorPart = openOrSaveTextEditor(projectName, filePath);
		// Only textToBeRemoved is trimmed for the replacement; newText is written as given and
		// trimmed only for highlighting.
		if (editorPart == null || newText == null) {
			return;
		}

		try {
			FileUtil.replaceTextInFile(projectName, filePath, textToBeRemoved.trim(), newText);
			// The file is searched again for the new text, and the selection goes wherever that
			// search finds it.
			verifyAndHighlightText(projectName, filePath, newText, editorPart);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the given text in the specified resource at the given index,
	 * then saves the file and shows/highlights the new text in an associated plain text editor.
	 */
	public static void addAndHighlightText(String projectName, String filePath, int index, String newText) {
		IEditorPart editorPart = openOrSaveTextEditor(projectName, filePath);
		if (editorPart == null || index < 0 || newText == null) {
			return;
		}

		try {
			FileUtil.addTextToFileAndSave(projectName, filePath, index, newText);
			verifyAndHighlightText(projectName, filePath, newText, editorPart);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Opens a plain text editor for the given file, if not opened already.
	 * Saves the contents of the editor, if a plain text editor is opened already.
	 * Returns the IEditorPart of the newly opened/already opened plain text editor, or null otherwise.
	 */
	private static IEditorPart openOrSaveTextEditor(String projectName, String filePath) {
		//returns null, if an open editor is not of ITextEditor type
		IEditorPart editorPart = EditorActionUtil.openEditorForFile(projectName, filePath);
		// Editors that are not text editors also yield null, so callers skip every offset-based
		// step.
		if (editorPart == null || !(editorPart instanceof ITextEditor)) {
			return null;
		}
		
		//save the editor contents
		editorPart.doSave(new NullProgressMonitor());
		
		return editorPart;
	}
	
	/**
	 * Verifies that the text 'newText' exists in the specified resource
	 * and highlights it in the given text editor.
	 * If not, shows a displayContentModificationFailedMessage dialog.
	 */
	private static void verifyAndHighlightText(String projectName, String filePath, String newText, IEditorPart editorPart)
			throws CoreException, IOException {
		
		String highlightText = newText.trim();
		// A negative index means the new text is missing, usually because the user changed the
		// file, so the dialog replaces the selection.
		int index = FileUtil.getIndexOfTerm(projectName, filePath, highlightText);
		if (index < 0) {
			DialogUtil.displayContentModificationFailedMessage();
		} 
		else {
			((ITextEditor) editorPart).selectAndReveal(index, highlightText.length());
		}
	}
	
	public static void showProblemsView() {
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.ui.views.ProblemView");
		} catch (PartInitException pie) {
			pie.printStackTrace();
		}
	}
	
	/**
	 * Returns the first part stack among the children of the grandparent container
	 * of the given part. Returns null, if the arg is null, or if no such stack is found.
	 */
	public static MPartStack getParentStack(MPart editorPart) {
		if (editorPart == null) {
			return null;
		}
		
		MElementContainer<MUIElement> parentContainer = editorPart.getParent();
		if (parentContainer == null) {
			return null;
		}
		
		MElementContainer<MUIElement> grandParentContainer = parentContainer.getParent();
		if (grandParentContainer == null) {
			return null;
		}
		
		// Children are checked in order and the first part stack wins.
		for (MUIElement element : grandParentContainer.getChildren()) {
			if (element instanceof MPartStack) {
				return (MPartStack) element;
			}
		}
		
		return null;
	}
	
	public static void syncResources() {
		try {
			// Blocks until the pending auto-build finishes; any exception, including interruption,
			// is ignored.
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, new NullProgressMonitor());
		} catch (Exception e) {}
	}
	
	public static void syncUI() {
		// Runs queued UI events until none are left; readAndDispatch must be called on the
		// display's thread.
		Display display = PlatformUI.getWorkbench().getDisplay();
		while (display.readAndDispatch());
	}
	
	public static void syncResourcesAndUI() {
		// The build goes first, so UI events it queued are dispatched afterwards.
		syncResources();
		syncUI();
	}
}
