/*
 * Finds an EAResource that is already loaded for a workspace model file by asking open editors,
 * and never loads anything itself. getLoadedResource uses getOpenEditorsForFile to collect every
 * editor, across all windows and pages, whose file input equals the given file. It then looks up
 * the URI in each editor's editing-domain resource set.
 */
package com.syvilia.bridges.ea.core.ui.internal.startup;

import com.syvilia.bridges.ea.core.EAResource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

class LoadedResourceRetriever {

	/**
	 * Returns the first match in editor order. Returns null when no editor shows the file, none
	 * exposes an editing domain, or the resource there is absent, unloaded or not an EAResource.
	 */
	protected EAResource getLoadedResource(IFile modelFile, URI modelUri) {
		List<IEditorPart> openEditors = getOpenEditorsForFile(modelFile);

		if (!openEditors.isEmpty()) {
			for (IEditorPart iEditorPart : openEditors) {
				if (iEditorPart instanceof IEditingDomainProvider) {
					EditingDomain editingDomain = ((IEditingDomainProvider) iEditorPart).getEditingDomain();
					// Passing false means the lookup never triggers loading, so a resource set
					// that has not seen the URI yields null.
					Resource eResource = editingDomain.getResourceSet().getResource(modelUri, false);
					if (eResource instanceof EAResource && eResource.isLoaded()) {
						return (EAResource) eResource;
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	private List<IEditorPart> getOpenEditorsForFile(IFile modelFile) {
		List<IEditorPart> ret = new ArrayList<>();
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null) {
			return ret;
		}
		for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference editorRef : page.getEditorReferences()) {
					try {
						IEditorInput input = editorRef.getEditorInput();
						if (input instanceof IFileEditorInput) {
							IFileEditorInput fileInput = (IFileEditorInput) input;
							IFile file = fileInput.getFile();
							if (file != null && file.equals(modelFile)) {
								// getEditor(false) does not restore editors that were never
								// instantiated, so such entries may be null; the instanceof test
								// in getLoadedResource skips them.
								ret.add(editorRef.getEditor(false));
							}
						}
					} catch (PartInitException e) {
						// An editor whose input cannot be obtained is skipped, and the scan goes
						// on.
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}

}
