/*
 * Stand-in for EMF's org.eclipse.emf.edit.ui.util.EditUIUtil: the EMF URI of an editor input.
 */
package org.eclipse.emf.edit.ui.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IURIEditorInput;

public class EditUIUtil {

	/**
	 * The URI of the input: platform:/resource/... for a workspace file, else the input's own URI; null for other
	 * inputs. The converter is not needed for these kinds of input.
	 */
	public static URI getURI(IEditorInput editorInput, URIConverter uriConverter) {
		if (editorInput == null) {
			return null;
		}
		IFile file = editorInput.getAdapter(IFile.class);
		if (file != null) {
			return URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		}
		if (editorInput instanceof IURIEditorInput) {
			java.net.URI uri = ((IURIEditorInput) editorInput).getURI();
			return uri == null ? null : "file".equals(uri.getScheme()) ? URI.createFileURI(new java.io.File(uri).getAbsolutePath())
					: URI.createURI(uri.toString());
		}
		return editorInput.getAdapter(URI.class);
	}
}
