/*
 * Handles the open-in-EA command by taking the file behind the current selection. When
 * EAResourceUtils reports it as a local EA file, its file system location goes to
 * EAEditorLauncher. Otherwise only an information dialog appears, explaining that remote model
 * databases cannot be opened.
 */
package com.syvilia.bridges.ea.core.ui.internal.handlers;

import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the selected file with EA if it is a local EA file.
 */
public class OpenEAHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		IFile file = SelectionUtil.extractIFile(selection);

		// check if connection type is local
		if (EAResourceUtils.isLocalEaFile(file)) {
			// getLocation gives the absolute file system path the launcher needs, unlike the
			// workspace-relative full path.
			IPath fullPath = file.getLocation();
			EAEditorLauncher launcher = new EAEditorLauncher();
			launcher.open(fullPath);
		} else {
			Shell shell = HandlerUtil.getActiveShell(event);
			String message = "The selected resource is connected to a remote EA model database which can not be opened from within Eclipse.";
			MessageDialog.openInformation(shell, "Cannot open EA with remote database", message);
		}

		return null;
	}
}
