/*
 * Looks up UML elements in models that are open in the EA UML editor. getTypeLoadedInUmlEditor
 * goes through the editors with that id on the active page, gets each one's EAResource through
 * getEAResourceFromEditor, and scans all its contents for an element of the requested type with
 * the given name.
 */
package com.syvilia.bridges.ea.examples.doc.utils;

import com.syvilia.bridges.ea.core.EAResource;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.editor.presentation.UMLEditor;

public class UMLResourceUtil {

	public static <T extends NamedElement> T getTypeLoadedInUmlEditor(Class<T> type, String name) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorReference[] editorRefs = page.getEditorReferences();
		
		for (IEditorReference editorRef : editorRefs) {
			if ("com.syvilia.bridges.ea.uml.ui.editor.EAUMLEditorID".equals(editorRef.getId())) {
				
				EAResource resource = getEAResourceFromEditor(editorRef);
				
				if (resource != null) {
					TreeIterator<EObject> iter = resource.getAllContents();
					while (iter.hasNext()) {
						EObject obj = iter.next();
						// Names are compared exactly, including case; the first match in the tree
						// order of the first matching editor wins, and null results when none
						// matches.
						if (type.isInstance(obj) && name.equals(((NamedElement) obj).getName())) {
							return (T) obj;
						}
					}
				}
			}
		}
		return null;
	}
	
	public static EAResource getEAResourceFromEditor(IEditorReference editor) {
		// Passing true restores an editor that has not been created yet, so its model is loaded
		// before the viewer input is read.
		UMLEditor umlEditor = (UMLEditor) editor.getEditor(true);
		Object input = umlEditor.getViewer().getInput();
		if (input instanceof ResourceSet) {
			ResourceSet resSet = (ResourceSet) input;
			// The first EAResource in the set's order is returned; null results when the input is
			// not a ResourceSet or holds none.
			for (Resource resource : resSet.getResources()) { 
				if (resource instanceof EAResource) {
					return (EAResource) resource;
				}
			}
		}
		return null;
	}
	
}
