/*
 * Command handler that asks EA which elements are selected in its project view and opens the first
 * matching element of the current EMF resource in the UML editor. execute requires the workbench
 * selection to be an EA-connected EObject and passes that object's resource on.
 * openEASelectedGuidsInEditor queries EA by the resource URI and tells a null answer apart from an
 * empty one. showGuids resolves the returned GUIDs in iteration order. Failures end in an error
 * dialog after being logged with a printed stack trace; they are never rethrown.
 */
package com.syvilia.bridges.ea.integration.ui.internal.handlers;

import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.integration.EAFacade;
import com.syvilia.bridges.ea.integration.ui.internal.EABridgeIntegrationUIActivator;

import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.HandlerUtil;

public class GetEASelectionHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		Shell activeShell = HandlerUtil.getActiveShell(event);
		ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
		EObject selection = (EObject) SelectionUtil.unwrap(currentSelection, EObject.class);
		if (EAResourceUtils.isEAConnectedElement(selection)) {

			Resource eaResource = selection.eResource();
			try {
				openEASelectedGuidsInEditor(event, activeShell, eaResource);
			} catch (Throwable th) {
				String msg = "Failed to get selected element in EA";
				EABridgeIntegrationUIActivator.log(msg, IStatus.ERROR, th, false, true);
				MessageDialog.openError(activeShell, msg,
						"An error occurred while getting selected elements in EA. Please see error log for details.\n\n"
								+ th.getMessage());
			}
		} else {
			MessageDialog.openError(activeShell, "No valid EA element selected", "The selection is not a valid EA element.");
		}

		return null;
	}

	private void openEASelectedGuidsInEditor(ExecutionEvent event, Shell activeShell, Resource eaResource) {
		Collection<String> guids = EAFacade.getSelectedElementGuidsInProjectView(eaResource.getURI());

		// A null result is read as EA not having this model open, which is a different case from
		// EA reporting an empty selection.
		if (guids == null) {

			String msg = "Could not retrieve selection from EA.\n\nThe EA must be open with this model, otherwise there cannot be a selected element.";

			MessageDialog.openWarning(activeShell, "Could not get elements from EA", msg);

		} else if (guids.isEmpty()) {

			MessageDialog.openWarning(activeShell, "No elements selected",
					"Empty selection retrieved from EA.");

		} else {
			IWorkbenchPage activePage = HandlerUtil.getActiveSite(event).getPage();
			showGuids(eaResource, guids, activeShell, activePage);
		}
	}

	private void showGuids(Resource eaResource, Collection<String> guids, Shell activeShell, IWorkbenchPage activePage) {
		// Only the first GUID that resolves in this resource is opened. For example, with GUIDs
		// [a, b] where a is not in the resource and b is, b opens and the loop returns.
		for (String guid : guids) {
			EObject eaElement = EAResourceUtils.getElementForGuid(eaResource, guid);
			if (eaElement != null) {
				OpenEditorByURIHelper.openInUMLEditor(eaElement, activePage);
				return;
			}
		}

		// Reached only when none of the GUIDs resolved, so the dialog lists all of them.
		MessageDialog.openError(
				activeShell,
				"Could not find selected elements",
				"Could not find any element from the selection in EA inside the current resource:\n"
						+ JoinStr.join(guids));
	}
}
