/*
 * Loads an EA model file chosen in the workbench, finds type references that no longer resolve and
 * lets the user repair them. The file is loaded in a progress dialog, then
 * repairMissingTypeReferences runs once as a dry run, giving a map keyed by element GUID whose
 * value is null for references that cannot be fixed. Only after the user confirms does a second,
 * writing run happen, followed by a save, again inside the progress dialog. The loaded resource is
 * unloaded on every exit path.
 */
package com.syvilia.bridges.ea.uml.ui.internal.handlers;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.ui.internal.dialogs.StringListDialog;
import com.syvilia.bridges.ea.uml.utils.EAResourceUMLUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Reception;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.util.UMLUtil;

public class FixBrokenTypeRefsHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		IFile file = (IFile) SelectionUtil.unwrap(event, IFile.class);
		Shell shell = HandlerUtil.getActiveShell(event);
		if (file == null) {
			MessageDialog.openError(shell, "File not found", "Could not find file from selection");
		} else {
			// One-element array so the lambdas below can store the loaded resource in a local that
			// must stay effectively final.
			final EAResource[] resource = new EAResource[1];
			try {
				try {
					ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
					// Runs forked and cancelable; the checked FileNotFoundException cannot leave
					// the runnable directly, so it is wrapped in InvocationTargetException, which
					// run passes on to the catch below.
					dialog.run(true, true, monitor -> {
						try { resource[0] = EAResourceUtils.loadEAResourceSilent(file, false, monitor); }
						catch (FileNotFoundException e) {
							throw new InvocationTargetException(e);
						}
					});
					
					Map<String, Integer> result = EAResourceUMLUtils.repairMissingTypeReferences(resource[0], true /* true = dry run */);
					if (result.isEmpty()) {
						MessageDialog.openInformation(shell, "No broken type references found", "No broken type references found.");
						return null;
					}
					
					// Counts entries with a non-null value; e.g. {a: 3, b: null} reports 2 broken
					// references, 1 of them fixable.
					int brokenFixableRefs = getBrokenFixableRefs(result);
					String msg = "The model contains " + result.size() + " broken references, " + 
							brokenFixableRefs + " of them can be fixed.";
					List<String> list = getResultAsList(resource[0], result);
					if (brokenFixableRefs == 0) {
						new StringListDialog(shell, "Broken type references cannot be fixed", msg, list, true, false, "Close").open();
						return null;
					}
					
					// let user decide before actually changing the references
					int choice = new StringListDialog(shell, 
							"Fix broken references?", msg + "\n\nContinue?", 
							list, true, false, "Cancel", "Fix References").open();
					// Index 0 is the first button label, "Cancel".
					if (choice == 0) return null;
					
					// Filled inside the runnable, because the lambda cannot assign a new map to a
					// local.
					final Map<String, Integer> result2 = new HashMap<>();
					// apply the fixes and save the model
					dialog.run(true, true, monitor -> {
						result2.putAll(EAResourceUMLUtils.repairMissingTypeReferences(resource[0], false /* false = write model changes */));
						try { 
							resource[0].save(null);
						} catch (IOException e) {
							// Because of the forked run this code is outside the UI thread, so the
							// error dialog is opened through syncExec on the display.
							shell.getDisplay().syncExec(() -> MessageDialog.openError(shell, "Failed to save changes", "Failed to save changes:\n" + e.getMessage()));
						}
					});
					
					int fixedRefs = getBrokenFixableRefs(result2);
					msg = fixedRefs + " of " + result2.size() + " references fixed.";
					MessageDialog.openInformation(shell, "References fixed", msg);
					return null;
				} catch (RuntimeException e) {
					e.printStackTrace();
					MessageDialog.openError(shell, "Failed to fix references", 
							"An unexpected error occurred while fixing broken references:\n\n" + e.getMessage());
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof FileNotFoundException)
						MessageDialog.openError(shell, "File not found", "Could not find file: " + file);
					else {
						MessageDialog.openError(shell, "An error occurred", "Operation failed: " + e.getMessage());
					}
				} catch (InterruptedException e) {}
			} finally {
				// Also runs after the early returns above, so the model loaded for this action is
				// released on every return.
				if (resource[0] != null) resource[0].unload();
			}
		}
		return null;
	}

	/**
	 * Turns each GUID into a line: "Broken ..." for unfixable entries, otherwise "Fix <kind>:
	 * <qualified name> -> <target name>", taking the target from the type of a typed element or
	 * operation, or from the signal of a reception.
	 */
	private List<String> getResultAsList(final EAResource resource, final Map<String, Integer> result) {
		// create user-readable list
		List<String> list = new ArrayList<>(result.size());
		for (String guid : result.keySet()) {
			EObject element = EAResourceUtils.getElementForGuid(resource, guid);
			
			// create description
			if (result.get(guid) == null) {
				list.add("Broken " + element.eClass().getName() + ": " + UMLUtil.getQualifiedText(element));
				continue;
			}
			
			if (element instanceof TypedElement) {
				String name = ((TypedElement) element).getType().getName();
				list.add("Fix " + element.eClass().getName() + ": " + UMLUtil.getQualifiedText(element) + " -> " + name);
				continue;
			}

			if (element instanceof Operation) {
				String name = ((Operation) element).getType().getName();
				list.add("Fix " + element.eClass().getName() + ": " + UMLUtil.getQualifiedText(element) + " -> " + name);
				continue;
			}

			if (element instanceof Reception) {
				String name = ((Reception) element).getSignal().getName();
				list.add("Fix " + element.eClass().getName() + ": " + UMLUtil.getQualifiedText(element) + " -> " + name);
				continue;
			}
			
			// Other element kinds get no line, only a message on standard error, so the list can
			// be shorter than the map.
			System.err.println("FixBrokenTypeRefsHandler.getResultAsList() -> ADD CASE FOR: " + element);
		}
		return list;
	}

	private int getBrokenFixableRefs(final Map<String, Integer> result) {
		int count = 0;
		for (Map.Entry<String, Integer> entry : result.entrySet()) {
			if (entry.getValue() != null) count++;
		}
		return count;
	}

}
