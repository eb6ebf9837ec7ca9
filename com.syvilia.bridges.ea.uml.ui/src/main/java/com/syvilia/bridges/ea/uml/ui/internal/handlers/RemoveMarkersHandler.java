/*
 * Deletes the load-error markers of the workspace file behind the current selection, including
 * markers on its members at any depth. The selection may be the file itself, a model object or an
 * EMF resource. unwrapIFile tries these in that order and maps a resource's platform URI to a
 * workspace file.
 */
package com.syvilia.bridges.ea.uml.ui.internal.handlers;

import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

public class RemoveMarkersHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IFile file = unwrapIFile(event);
		if (file != null) {
			try {
				file.deleteMarkers("com.syvilia.bridges.ea.uml.loaderror", true, IResource.DEPTH_INFINITE);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private IFile unwrapIFile(ExecutionEvent event) {
		IFile file = (IFile) SelectionUtil.unwrap(event,IFile.class);
		if (file != null) return file;
		EObject obj = (EObject) SelectionUtil.unwrap(event, EObject.class);
		// The containing resource of a selected model object takes precedence, so the Resource
		// unwrap is tried only when no EObject is selected.
		Resource resource = obj == null ? (Resource) SelectionUtil.unwrap(event, Resource.class) : obj.eResource();
		// toPlatformString(true) returns null for URIs that are not platform resource URIs, so
		// such resources yield no file and nothing is deleted.
		if (resource != null && resource.getURI() != null && resource.getURI().toPlatformString(true) != null) {
			return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(resource.getURI().toPlatformString(true)));
		}
		return null;
	}

}
