/*
 * Stand-in for EMF's org.eclipse.emf.edit.ui.action.ValidateAction: validates the selected model objects with
 * EMF's Diagnostician and shows the result.
 */
package org.eclipse.emf.edit.ui.action;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.emf.common.ui.editor.ProblemEditorPart;
import org.eclipse.swt.widgets.Display;

public class ValidateAction extends Action implements ISelectionChangedListener {

	/** The objects that {@link #run()} validates. */
	protected List<EObject> selectedObjects;

	public ValidateAction() {
		super("&Validate");
		setDescription("Validate the selected model objects");
		setEnabled(false);
	}

	@Override
	public void run() {
		BasicDiagnostic diagnostic = new BasicDiagnostic("org.eclipse.emf.edit.ui", 0, "Validation of the selected objects",
				selectedObjects == null ? new Object[0] : selectedObjects.toArray());
		if (selectedObjects != null) {
			for (EObject object : selectedObjects) {
				diagnostic.add(Diagnostician.INSTANCE.validate(object));
			}
		}
		handleDiagnostic(diagnostic);
	}

	/** Shows the result: a message when all is well, else the problems. */
	protected void handleDiagnostic(Diagnostic diagnostic) {
		if (diagnostic.getSeverity() == Diagnostic.OK) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Validation", "Validation completed successfully.");
		} else {
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Validation Problems", ProblemEditorPart.toText(diagnostic));
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		ISelection selection = event.getSelection();
		setEnabled(selection instanceof IStructuredSelection && updateSelection((IStructuredSelection) selection));
	}

	/** Takes the model objects of the selection; true if there is at least one and nothing else. */
	public boolean updateSelection(IStructuredSelection selection) {
		selectedObjects = new ArrayList<>();
		for (Object element : selection.toList()) {
			Object object = AdapterFactoryEditingDomain.unwrap(element);
			if (!(object instanceof EObject)) {
				return false;
			}
			selectedObjects.add((EObject) object);
		}
		return !selectedObjects.isEmpty();
	}
}
