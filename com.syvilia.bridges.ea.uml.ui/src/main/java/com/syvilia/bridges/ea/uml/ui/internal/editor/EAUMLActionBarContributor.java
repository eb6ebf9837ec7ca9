/*
 * Supplies the UML editor's action bar with a validate action that also accepts whole resources in
 * the selection. The constructor swaps in that action, and its updateSelection decides which
 * objects get validated and whether the action is enabled.
 */
package com.syvilia.bridges.ea.uml.ui.internal.editor;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.uml2.uml.editor.presentation.UMLActionBarContributor;

/**
 * @see org.eclipse.uml2.uml.editor.presentation.UMLActionBarContributor
 */
public class EAUMLActionBarContributor extends UMLActionBarContributor {

	/**
	 * This creates an instance of the contributor.
	 * <!-- begin-user-doc -->
	 * Sets its own validateAction.
	 * <!-- end-user-doc -->
	 */
	public EAUMLActionBarContributor() {
		super();
		validateAction = new EAUMLValidateAction();
	}

	/**
	 * <!-- begin-user-doc -->
	 * Validate action overriding the <code>updateSelection(IStructuredSelection)</code> method for EA.
	 * <!-- end-user-doc -->
	 */
	protected static class EAUMLValidateAction extends UMLActionBarContributor.UMLValidateAction {
		/**
		 * @see org.eclipse.uml2.uml.editor.presentation.UMLActionBarContributor.UMLValidateAction#updateSelection(org.eclipse.jface.viewers.IStructuredSelection)
		 */
		public boolean updateSelection(IStructuredSelection selection) {
			selectedObjects = new ArrayList<EObject>();
			for (Iterator<?> objects = selection.iterator(); objects.hasNext();) {
				// Each element is unwrapped from any editing-domain wrapper before its type is
				// checked.
				Object object = AdapterFactoryEditingDomain.unwrap(objects.next());
				if (object instanceof EObject) {
					selectedObjects.add((EObject) object);
				} else if (object instanceof Resource) {
					for (EObject root : ((Resource) object).getContents()) {
						// dynamic objects in the resource's contents are not validated
						if (!(root instanceof DynamicEObjectImpl)) {
							selectedObjects.add(root);
						}
					}
				} else {
					// Any selected element that is neither a model object nor a resource disables
					// the action for the whole selection.
					return false;
				}
			}
			// Objects whose ancestor is also selected are removed, so each subtree is validated
			// once; an empty result disables the action.
			selectedObjects = EcoreUtil.filterDescendants(selectedObjects);
			return !selectedObjects.isEmpty();
		}
	}
}
