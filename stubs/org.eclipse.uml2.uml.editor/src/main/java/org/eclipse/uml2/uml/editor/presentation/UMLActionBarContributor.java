/*
 * Stand-in for UML2's org.eclipse.uml2.uml.editor.presentation.UMLActionBarContributor: the action bar contributor
 * of the UML editor, with its validate action.
 */
package org.eclipse.uml2.uml.editor.presentation;

import org.eclipse.emf.edit.ui.action.EditingDomainActionBarContributor;
import org.eclipse.emf.edit.ui.action.ValidateAction;

public class UMLActionBarContributor extends EditingDomainActionBarContributor {

	/** The validate action of the UML editor. */
	protected static class UMLValidateAction extends ValidateAction {
	}

	public UMLActionBarContributor() {
		validateAction = new UMLValidateAction();
	}
}
