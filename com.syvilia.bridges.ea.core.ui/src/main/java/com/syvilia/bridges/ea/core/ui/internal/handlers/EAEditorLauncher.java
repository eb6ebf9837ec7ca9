/*
 * Opens an EA model file in whatever program the operating system associates with it, by way of
 * the workbench's system external editor. Control passes three checks in order: a Windows check,
 * an existence check on the local file store, and the editor open itself. Each failure shows an
 * error dialog on the active workbench window's shell and stops, so nothing is opened.
 */
package com.syvilia.bridges.ea.core.ui.internal.handlers;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorLauncher;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class EAEditorLauncher implements IEditorLauncher {

	private static final String MESSAGE = "Open Enterprise Architect is only supported on Windows platforms.";

	@Override
	public void open(IPath file) {
		if (!isWindows()) {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageDialog.openError(shell, "Windows required", MESSAGE);
			return;
		}

		// The system external editor hands the file to the operating system, so the file
		// association decides which program starts.
		IEditorDescriptor editDescriptor = PlatformUI.getWorkbench().getEditorRegistry()
				.findEditor(IEditorRegistry.SYSTEM_EXTERNAL_EDITOR_ID);

		IFileStore fileStore = EFS.getLocalFileSystem().getStore(file);

		// A directory or a missing path is rejected before any editor is opened.
		if (fileStore.fetchInfo().isDirectory() || !fileStore.fetchInfo().exists()) {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageDialog.openError(shell, "File not found",
					"Could not find file:\n" + file.toOSString() + "\n\nPlease make sure that the file exists.");
			return;
		}

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		FileStoreEditorInput editorInput = new FileStoreEditorInput(fileStore);
		try {
			page.openEditor(editorInput, editDescriptor.getId());
		} catch (PartInitException e) {
			// A failure to open is printed to standard error and reported with a dialog.
			e.printStackTrace();
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageDialog.openError(shell, "Could not open file",
					"Could not open file:\n" + file.toOSString() + "\n\n" + e.getMessage());
		}

	}

	private boolean isWindows() {
		// Platform.getOS returns "win32" on Windows, so this is a plain string comparison.
		return "win32".equals(Platform.getOS());
	}
}
