/*
 * Opens an SQL console on the workspace file behind the current selection. The selection is
 * resolved to a file; without an existing one an error dialog is shown and nothing is opened.
 * Otherwise the console is built from the file's platform resource URI, registered with the
 * console manager and shown, and it becomes the command's result.
 */
package com.syvilia.bridges.ea.core.ui.dev.internal.handlers;

import com.syvilia.bridges.ea.core.ui.dev.internal.console.SqlConsole;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens a {@link SqlConsole} on the selected EA file in the Console view.
 */
public class OpenSqlConsoleHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IFile file = SelectionUtil.extractIFile(HandlerUtil.getCurrentSelection(event));
		// The exists check matters because a model element's resource URI can yield a workspace
		// file handle whose file is missing.
		if (file == null || !file.exists()) {
			MessageDialog.openError(HandlerUtil.getActiveShell(event), "No EA file selected", "Please select an existing EA file.");
			return null;
		}
		// Adding the console initialises it: it opens the database and reports on the console.
		SqlConsole console = new SqlConsole(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		manager.addConsoles(new IConsole[] { console });
		manager.showConsoleView(console);
		// The console is returned as the execution result; the error path above returns null
		// instead.
		return console;
	}
}
