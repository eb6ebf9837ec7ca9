/*
 * Shows fixed error dialogs under the active workbench window's shell: one when a tutorial
 * solution cannot be revealed because the file was changed, one when Enterprise Architect cannot
 * be started.
 */
package com.syvilia.bridges.ea.examples.doc.utils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class DialogUtil {

	public static void displayContentModificationFailedMessage() {
		// Both methods dereference the active workbench window, so they need one to exist, which
		// in practice means calling them on the UI thread.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		MessageDialog.openError(shell, "Unable to reveal solution",
				"Unfortunately, it is not possible to automatically reveal the solution due to relevant modifications in the file.\n\n"
				+ "To rerun this operation, please undo your changes, then go back to the appropriate step in this tutorial and click on 'Click to redo'.");
	}
	
	public static void displayEAStartupFailedMessage() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		MessageDialog.openError(shell, "Unable to open Enterprise Architect",
				"SYVILIA EA-Bridge was not able to start Enterprise Architect.\n" +
				"Enterprise Architect must be installed for this operation to succeed.");
	}
}
