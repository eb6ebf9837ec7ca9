/*
 * Stand-in for EMF's org.eclipse.emf.edit.ui.action.EditingDomainActionBarContributor: the action bar contributor
 * of a multi-page model editor; its validate action follows the editor's selection and is offered in the editor's
 * context menu.
 */
package org.eclipse.emf.edit.ui.action;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

public class EditingDomainActionBarContributor extends MultiPageEditorActionBarContributor implements IMenuListener {

	/** Set by subclasses; null means no validate action. */
	protected ValidateAction validateAction;

	private IEditorPart activeEditor;
	private ISelectionProvider selectionProvider;

	/** Adds the validate action to the menu that is about to show (the editor's context menu). */
	@Override
	public void menuAboutToShow(IMenuManager menuManager) {
		if (menuManager.find("additions") == null) {
			menuManager.add(new Separator("additions"));
		}
		if (validateAction != null) {
			menuManager.insertBefore("additions", validateAction);
		}
	}

	@Override
	public void setActiveEditor(IEditorPart part) {
		super.setActiveEditor(part);
		if (part == activeEditor) {
			return;
		}
		if (selectionProvider != null && validateAction != null) {
			selectionProvider.removeSelectionChangedListener(validateAction);
		}
		activeEditor = part;
		selectionProvider = part == null ? null : part.getSite().getSelectionProvider();
		if (validateAction != null && selectionProvider != null) {
			selectionProvider.addSelectionChangedListener(validateAction);
			ISelection selection = selectionProvider.getSelection();
			validateAction.setEnabled(selection instanceof IStructuredSelection
					&& validateAction.updateSelection((IStructuredSelection) selection));
		}
	}

	@Override
	public void setActivePage(IEditorPart activeEditor) {
		// the pages share the editor's actions
	}
}
