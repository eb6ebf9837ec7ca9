/*
 * Stand-in for EMF's org.eclipse.emf.common.ui.MarkerHelper: the diagnostics of a file's problem markers.
 */
package org.eclipse.emf.common.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class MarkerHelper {

	public static final String SOURCE = "org.eclipse.emf.common.ui";

	/**
	 * The problem markers of the file (with subtypes) as one diagnostic with a child per marker. A child's data is
	 * the object the marker's "uri" attribute names (when the given object is a resource or resource set that holds
	 * it), else the given object, followed by the marker.
	 * 
	 * @param wrap
	 *            whether the result is wrapped in one more diagnostic about the given object
	 */
	public Diagnostic getMarkerDiagnostics(Object object, IFile file, boolean wrap) {
		BasicDiagnostic result = new BasicDiagnostic(SOURCE, 0, "Problems of " + (file == null ? object : file.getFullPath()),
				new Object[] { object });
		if (file != null && file.exists()) {
			try {
				for (IMarker marker : file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
					Object target = getTarget(object, marker.getAttribute("uri", null));
					result.add(new BasicDiagnostic(toDiagnosticSeverity(marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO)),
							marker.getType(), 0, marker.getAttribute(IMarker.MESSAGE, ""), new Object[] { target, marker }));
				}
			} catch (CoreException e) {
				result.add(BasicDiagnostic.toDiagnostic(e));
			}
		}
		if (!wrap) {
			return result;
		}
		BasicDiagnostic wrapper = new BasicDiagnostic(SOURCE, 0, String.valueOf(object), new Object[] { object });
		wrapper.add(result);
		return wrapper;
	}

	private static Object getTarget(Object object, String uri) {
		if (uri == null || !(object instanceof Notifier)) {
			return object;
		}
		ResourceSet resourceSet = object instanceof ResourceSet ? (ResourceSet) object
				: object instanceof Resource ? ((Resource) object).getResourceSet() : null;
		try {
			EObject target = resourceSet != null ? resourceSet.getEObject(URI.createURI(uri), false)
					: object instanceof Resource ? ((Resource) object).getEObject(URI.createURI(uri).fragment()) : null;
			return target != null ? target : object;
		} catch (RuntimeException e) {
			return object;
		}
	}

	private static int toDiagnosticSeverity(int markerSeverity) {
		switch (markerSeverity) {
		case IMarker.SEVERITY_ERROR:
			return Diagnostic.ERROR;
		case IMarker.SEVERITY_WARNING:
			return Diagnostic.WARNING;
		default:
			return Diagnostic.INFO;
		}
	}
}
