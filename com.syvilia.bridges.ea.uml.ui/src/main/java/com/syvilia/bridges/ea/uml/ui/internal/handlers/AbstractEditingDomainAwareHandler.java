/*
 * Provides a base for command handlers that collects the selected objects of one EObject subtype,
 * checks that the first of them lives in a writable EAResource, finds an editing domain and runs
 * the subclass's command on its command stack. execute drives the whole path, while subclasses
 * only pass the selection type to the constructor and build the command in createCommand. Selected
 * objects of other types are skipped without a message. After a command runs the user is told to
 * reload the model, since the change is not visible before that.
 */
package com.syvilia.bridges.ea.uml.ui.internal.handlers;

import com.syvilia.bridges.ea.core.EAResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for UML elements that runs a command on the selected objects and requires a writable model and
 * suggests reloading the (read-only) model.
 */
abstract class AbstractEditingDomainAwareHandler<T extends EObject> extends AbstractHandler {
	
	private static final String MSG_RELOAD = "The model has been changed.\n" +
			"The effect is visible after the model is reloaded.";
	private static final String MSG_EDITING_DOMAIN = "Could not find an editing domain for the selected model " +
			"element. Please call this action from an editor.";
	private static final String MSG_RESOURCE_TYPE = "This option is only available for instances of EAResource" +
			" but it is: ";
	private static final String MSG_READONLY = "The resource is read-only. You need to open the file with write" + 
			" access (can be enabled in the preferences) and re-open the model.";

	/**
	 * Runtime class used both to filter the selection and to cast the kept objects to T.
	 */
	private final Class<T> typeOfSelection;
	
	public AbstractEditingDomainAwareHandler(final Class<T> typeOfSelection) {
		this.typeOfSelection = typeOfSelection;
	}

	public Object execute(final ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection.isEmpty()) {
			MessageDialog.openWarning(shell, "No package selected", "No package selected.");
			return null;
		}
		
		// Makes the resource test run once, on the first matching object; the resources of later
		// objects are not examined.
		boolean resourceChecked = false;
		List<T> objects = new ArrayList<T>();
		// A selection that is not structured adds nothing, so it ends in the "no valid elements"
		// warning below.
		if (selection instanceof IStructuredSelection) {
			Iterator<?> iter = ((IStructuredSelection) selection).iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (typeOfSelection.isInstance(obj)) {
					objects.add(typeOfSelection.cast(obj));
					if (!resourceChecked) {
						Resource resource = ((EObject) obj).eResource();
						// An object that is in no resource also fails this test and is reported as
						// "null".
						if (!(resource instanceof EAResource)) {
							MessageDialog.openWarning(shell, "Invalid resource type", 
									MSG_RESOURCE_TYPE + (resource == null ? "null" : resource.getClass().getSimpleName()));
							return null;
						} 
						if (((EAResource) resource).isReadonly()) {
							MessageDialog.openWarning(shell, "Resource cannot be modified", MSG_READONLY);
							return null;
						}
						resourceChecked = true;
					}
				}
			}
		}
		if (objects.isEmpty()) {
			MessageDialog.openWarning(shell, "No valid elements (" + typeOfSelection.getName() + ") selected", 
					"This option is only applicable to elements of type '" + typeOfSelection.getName() + 
					"', but none has been selected.");
			return null;
		}
		
		// The domain is looked up for the first kept object only and is then used for the whole
		// command.
		EditingDomain editingDomain = getEditingDomain(event, objects.get(0));
		if (editingDomain == null) {
			MessageDialog.openError(shell, "No editing domain found.", MSG_EDITING_DOMAIN);
			return null;
		}
		
		Command command = createCommand(shell, objects);
		// A null command ends the run without executing anything or showing the reload hint.
		if (command == null) return null;
		
		CommandStack commandStack = editingDomain.getCommandStack();
		// Executing through the stack, not on the command directly, records the change in the
		// domain's undo history.
		commandStack.execute(command);
		MessageDialog.openInformation(shell, "Model reload required", MSG_RELOAD);
		return null;
	}

	/**
	 * Prefers the active editor's domain when it provides a non-null one; otherwise falls back to
	 * the domain EMF finds for the element, which may be null and then aborts execute with an
	 * error.
	 */
	private EditingDomain getEditingDomain(final ExecutionEvent event, final EObject element) {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor instanceof IEditingDomainProvider) {
			EditingDomain editingDomain = ((IEditingDomainProvider) editor).getEditingDomain();
			if (editingDomain != null) {
				return editingDomain;
			}
		}
		return AdapterFactoryEditingDomain.getEditingDomainFor(element);
	}
	
	/**
	 * Creates an appropriate command (based on the selection and other configurations) to
	 * handle the current selection.
	 * @param shell used to create pop-ups, may be used to create dialogs
	 * @param selectedObjects the elements selected for this handler
	 * @return a command or <code>null</code> if no command can be executed
	 */
	protected abstract Command createCommand(final Shell shell, final List<T> selectedObjects);

}
