/*
 * Command handler that opens EA for the current workbench selection. An EA-connected EObject is
 * shown in EA's project view. Otherwise an existing EA model file is opened in EA, and any other
 * selection yields an error dialog. Both EA calls go through EAFacade and are handled the same
 * way: the error is logged with a printed stack trace, not rethrown, and then shown in a dialog
 * with the exception message.
 */
package com.syvilia.bridges.ea.integration.ui.internal.handlers;

import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.integration.EAFacade;
import com.syvilia.bridges.ea.integration.ui.internal.EABridgeIntegrationUIActivator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenEAHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		Shell activeShell = HandlerUtil.getActiveShell(event);
		ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
		EObject selection = (EObject) SelectionUtil.unwrap(currentSelection, EObject.class);
		if (EAResourceUtils.isEAConnectedElement(selection)) {

			openEAWithElement(activeShell, selection);

		} else {

			// This branch also runs when the selection is not an EObject at all. The selection is
			// read again as a file, which must exist and be recognised as an EA file.
			IFile file = SelectionUtil.extractIFile(HandlerUtil.getCurrentSelection(event));
			if (file != null && file.exists() && EAResourceUtils.isEaFile(file)) {
				openEA(activeShell, file);
			} else{
				MessageDialog.openError(activeShell, "No valid EA element selected", "The selection is not a valid EA element.");
			}
			
		}

		return null;
	}

	private void openEA(Shell activeShell, IFile file) {
		try {
			EAFacade.openEA(file);
		} catch (Exception e) {
			String msg = "Failed to open EA";
			EABridgeIntegrationUIActivator.log(msg, IStatus.ERROR, e, false, true);
			MessageDialog.openError(activeShell, msg,
					"An error occurred while opening EA. Please see error log for details.\n\n" + e.getMessage());
		}
	}

	private void openEAWithElement(Shell activeShell, EObject selection) {
		try {
			EAFacade.showElementInEAProjectView(selection, activeShell);
		} catch (Exception e) {
			String msg = "Failed to show element in EA";
			EABridgeIntegrationUIActivator.log(msg, IStatus.ERROR, e, false, true);
			MessageDialog.openError(activeShell, msg,
					"An error occurred while opening EA to show model element. Please see error log for details.\n\n"
							+ e.getMessage());
		}
	}
}
