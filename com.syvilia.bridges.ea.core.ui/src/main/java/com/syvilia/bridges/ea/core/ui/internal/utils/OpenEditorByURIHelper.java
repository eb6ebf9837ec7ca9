/*
 * Opens a model element in an editor by way of a temporary workspace marker. Both openInUMLEditor
 * variants build a "uri" string from the resource URI plus a fragment and create a MARKER_TYPE
 * marker carrying it on the target file. openMarkerInEditor then opens the editor on that marker
 * and deletes the marker. Elements outside platform resources are not opened.
 */
package com.syvilia.bridges.ea.core.ui.internal.utils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;

public class OpenEditorByURIHelper {

	private static final String MARKER_TYPE = "com.syvilia.bridges.ea.core.ui.elementloader";


	public static void openInUMLEditor(EObject umlEObject, IWorkbenchPage targetPage) {
		URI uri = umlEObject.eResource().getURI();
		// Non-workspace URIs fall through silently; this variant never throws for them.
		if (uri.isPlatformResource()) {
			IFile targetFile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
			IMarker marker = createMarker(targetFile, umlEObject);
			if (marker != null)
				openMarkerInEditor(marker, targetFile, targetPage);
		}
	}

	/**
	 * Throws IllegalArgumentException for a null or non-platform-resource URI or a blank guid.
	 */
	public static void openInUMLEditor(URI uri, String guid, String idPrefix, IWorkbenchPage targetPage) {
		if(uri == null || !uri.isPlatformResource()) {
			throw new IllegalArgumentException("URI must be platform URI but it isn't: " + uri);
		}
		if(guid == null || guid.trim().isEmpty()) {
			throw new IllegalArgumentException("GUID must not be null or empty: '" + guid + "'");
		}
		IFile targetFile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
		// Example: URI "platform:/resource/p/m.xml", prefix "pre" and guid "abc" give
		// "platform:/resource/p/m.xml#pre_abc".
		String strUri = uri.toString() + "#" + idPrefix + "_" + guid;
		IMarker marker = createMarker(targetFile, strUri);
		if (marker != null)
			openMarkerInEditor(marker, targetFile, targetPage);
	}

	private static IMarker createMarker(IResource targetFile, EObject resolved) {
		// The fragment comes from the element's own resource, so it is the one that resource
		// resolves back to the element.
		String strUri = resolved.eResource().getURI().toString() + "#" + resolved.eResource().getURIFragment(resolved);
		return createMarker(targetFile, strUri);
	}

	/**
	 * Returns null when the marker cannot be created, and the callers then open nothing. The
	 * markers created here are deleted by openMarkerInEditor once the editor has been opened.
	 */
	private static IMarker createMarker(IResource targetFile, String strUri) {
		try {
			IMarker marker = targetFile.createMarker(MARKER_TYPE);
			marker.setAttribute("uri", strUri);
			return marker;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void openMarkerInEditor(IMarker marker, IResource targetFile, IWorkbenchPage targetPage) {
		// If the active editor already shows the target file, that editor is activated first.
		IEditorPart activeEditor = targetPage.getActiveEditor();
		if (activeEditor != null) {
			IEditorInput editorInput = activeEditor.getEditorInput();
			IFile file = ResourceUtil.getFile(editorInput);
			if (file != null && file.equals(targetFile)) {
				targetPage.activate(activeEditor);
			}
		}
		if (marker != null && marker.getResource() instanceof IFile) {
			try {
				// Opening on the marker lets the editor go to it; a PartInitException is ignored,
				// and the marker is still deleted below.
				IDE.openEditor(targetPage, marker, true);
			} catch (PartInitException e) {
			}
		}
		if (marker != null) {
			try {
				// Deleting right after opening keeps one marker per navigation from piling up on
				// the file.
				marker.delete();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

}
