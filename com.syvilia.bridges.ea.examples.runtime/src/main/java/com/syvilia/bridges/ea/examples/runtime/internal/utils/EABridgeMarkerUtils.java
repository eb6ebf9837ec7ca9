package com.syvilia.bridges.ea.examples.runtime.internal.utils;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.examples.runtime.internal.validation.EAConstraintStatus;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.EAUMLMarkerHelper;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.validation.model.IConstraintStatus;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Static helpers that turn validation statuses and EMF diagnostics into workspace markers and
 * delete them again.
 */
public class EABridgeMarkerUtils {

	public static final String MARKER_ID = "com.syvilia.bridges.ea.examples.runtime.validation.diagnostic"; //$NON-NLS-1$
	public static final String EMF_MARKER_ID = "org.eclipse.emf.ecore.diagnostic"; //$NON-NLS-1$
	public final static String QUICKFIX_ATTRIBUTE = "eaexamplefix"; //$NON-NLS-1$

	/**
	 * removeMarkers deletes every type listed here, so markers of any new type must be added here
	 * too.
	 */
	private static final String[] MARKER_IDS = { MARKER_ID, EMF_MARKER_ID };

	public static void removeMarkers(IResource resource, IProgressMonitor monitor) {
		SubMonitor subMon = SubMonitor.convert(monitor);
		subMon.beginTask("Deleting markers", MARKER_IDS.length);
		try {
			// One work unit per marker type.
			subMon.setWorkRemaining(MARKER_IDS.length);
			for (String markerId : MARKER_IDS) {
				// Remove all validation markers / EMF markers from the
				// resource
				resource.deleteMarkers(markerId, true, IResource.DEPTH_INFINITE);
				subMon.worked(1);
			}
		} catch (CoreException e) {
			// A failure on one marker type also skips deletion of the types after it, because the
			// catch is outside the loop.
			e.printStackTrace();
		}
		subMon.setTaskName("");
	}

	/**
	 * Create a marker based on the given status and its children. For
	 * EAModelError statuses the resource must be an IFile.
	 * 
	 * @param resource
	 * @param element
	 * @param status
	 * @param monitor
	 * @return false if no marker was created.
	 */
	public static boolean addMarker(IResource resource, EObject element, IStatus status, IProgressMonitor monitor) {

		SubMonitor subMonitor = SubMonitor.convert(monitor);
		boolean result = false;
		// Is the status composed of child statuses?
		if (status.isMultiStatus()) {
			subMonitor.beginTask("Creating markers", status.getChildren().length);
			// The constraint status contains the faulty sub element
			EObject target = element;
			// A constraint status with a target passes that target down to all its children as
			// their element.
			if (status instanceof IConstraintStatus) {
				if (((IConstraintStatus) status).getTarget() != null) {
					target = ((IConstraintStatus) status).getTarget();
				}
			}
			// Create marker for each child status
			for (IStatus childStatus : status.getChildren()) {
				// The non-short-circuit |= visits every child and yields true if any child created
				// a marker.
				result |= addMarker(resource, target, childStatus, subMonitor.newChild(1));
			}
		} else {
			subMonitor.beginTask("Creating marker", 1);
			try {
				// OK and INFO never produce a marker. CANCEL passes this check, but the converters
				// return null for it.
				if (status.getSeverity() > IStatus.INFO) {
					// Precondition: resource must be an IFile here, or the cast fails outside the
					// catch.
					if (status instanceof EAModelError) {
						String markerType = status instanceof ErrorHandler.EAUmlModelError
								? "com.syvilia.bridges.ea.uml.loaderror" : "com.syvilia.bridges.ea.core.loaderror";
						// Only UML load errors report a failed feature; other model errors pass
						// null.
						EStructuralFeature failedFeature = status instanceof ErrorHandler.EAUmlModelError
								? ((EAModelError) status).getFailedFeature() : null;
						String failedFeatureName = failedFeature == null ? null : failedFeature.getName();
						// The marker goes on the given element, not on a constraint target.
						result = EAUMLMarkerHelper.INSTANCE.addMarker((IFile) resource, markerType, status.getMessage(),
								convertStatusToMarkerSeverity(status.getSeverity()),
								convertStatusToMarkerPriority(status.getSeverity()), failedFeatureName, element,
								((EAModelError) status).getQuickFixes());
					} else {
						// Statuses that are neither model errors nor EAConstraintStatus create no
						// marker and leave result false.
						if (status instanceof EAConstraintStatus) {
							IMarker marker = resource.createMarker(MARKER_ID);
							if (marker.exists()) {
								EObject target = element;
								if (((IConstraintStatus) status).getTarget() != null) {
									target = ((IConstraintStatus) status).getTarget();
								}

								marker.setAttribute(IMarker.MESSAGE, status.getMessage());
								marker.setAttribute(IMarker.SEVERITY, convertStatusToMarkerSeverity(status.getSeverity()));
								marker.setAttribute(IMarker.PRIORITY, convertStatusToMarkerPriority(status.getSeverity()));
								marker.setAttribute(IMarker.LOCATION, getFormattedLocation(target));
								URI tempUri = EcoreUtil.getURI(target);
								// The URI attribute lets EMF editors navigate from the marker to
								// the element.
								marker.setAttribute(EValidator.URI_ATTRIBUTE, tempUri.toString());
								String quickfixes = ((EAConstraintStatus) status).getQuickfixes();
								// Empty quick fixes leave the attribute absent rather than storing
								// an empty string.
								if (quickfixes != null && !quickfixes.isEmpty()) {
									marker.setAttribute(QUICKFIX_ATTRIBUTE, quickfixes);
								}
								result = true;
							}
						}
					}
				}
			} catch (CoreException e) {
				// If an attribute write fails, the created marker stays with only some attributes
				// set, and result stays false.
				e.printStackTrace();
			}
			subMonitor.worked(1);
		}
		return result;

	}

	/**
	 * Creates a string representation of the location of the element.
	 * 
	 * @param element
	 * @return
	 */
	private static String getFormattedLocation(EObject element) {
		if (element == null) {
			return null;
		}
		// If possible return immediately
		if (element instanceof NamedElement) {
			String qName = ((NamedElement) element).getQualifiedName();
			if (qName != null) {
				return qName;
			}
		}
		String parent = getFormattedLocation(element.eContainer());
		String name = getFormattedName(element);
		// For example, parent "Model::Pkg" and name "<Connector: a -- b>" give
		// "Model::Pkg::<Connector: a -- b>". At the root there is no prefix.
		return (parent == null ? "" : (parent + "::")) + name; //$NON-NLS-1$//$NON-NLS-2$
	}

	/**
	 * Creates a string representation of the name of the given element.
	 * 
	 * @param element
	 * @return
	 */
	private static String getFormattedName(EObject element) {
		// Blank or whitespace-only names fall through to the structural description.
		if ((element instanceof NamedElement) && ((NamedElement) element).getName() != null
				&& !((NamedElement) element).getName().trim().isEmpty()) {
			return ((NamedElement) element).getName();
		}
		if (element instanceof Connector) {
			// Precondition: the connector has at least two ends.
			return "<Connector: " + getFormattedName(((Connector) element).getEnds().get(0).getRole()) + " -- " //$NON-NLS-1$//$NON-NLS-2$
					+ getFormattedName(((Connector) element).getEnds().get(1).getRole()) + ">"; //$NON-NLS-1$
		}
		if (element.eContainingFeature() != null) {
			EStructuralFeature feature = element.eContainingFeature();
			if (feature.isMany()) {
				List<?> includes = (List<?>) element.eContainer().eGet(element.eContainingFeature());
				// The zero-based index in the containing list separates siblings held in the same
				// feature.
				int position = includes.indexOf(element);
				return "<" + element.eClass() + " (" + feature.getName() + "," + position + ")>"; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
			}
			return "<" + element.eClass() + " (" + feature.getName() + ")>"; //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
		}
		return "<" + element.eClass() + ">"; //$NON-NLS-1$//$NON-NLS-2$
	}

	/**
	 * Converts a severity coming from an IStatus object into a priority for an
	 * IMarker. Returns null if no equivalent priority is found.
	 * 
	 * @param severity
	 * @return
	 */
	private static Integer convertStatusToMarkerPriority(int severity) {
		// Diagnostic and IStatus use the same severity values. OK and CANCEL map to null.
		switch (severity) {
		case Diagnostic.INFO:
			return IMarker.PRIORITY_LOW;
		case Diagnostic.WARNING:
			return IMarker.PRIORITY_NORMAL;
		case Diagnostic.ERROR:
			return IMarker.PRIORITY_HIGH;
		}
		return null;
	}

	/**
	 * Converts a severity coming from an IStatus object into an equivalent one
	 * for an IMarker. Returns null if no equivalent severity is found.
	 * 
	 * @param severity
	 * @return
	 */
	private static Integer convertStatusToMarkerSeverity(int severity) {
		switch (severity) {
		case Diagnostic.INFO:
			return IMarker.SEVERITY_INFO;
		case Diagnostic.WARNING:
			return IMarker.SEVERITY_WARNING;
		case Diagnostic.ERROR:
			return IMarker.SEVERITY_ERROR;
		}
		return null;
	}

	/**
	 * Creates markers on the given file for the diagnostic and its children.
	 * 
	 * @param container
	 * @param diagnostic
	 * @param monitor
	 * @return false if no marker was created.
	 */
	public static boolean createMarkers(final IFile container, Diagnostic diagnostic, IProgressMonitor monitor) {
		final SubMonitor subMonitor = SubMonitor.convert(monitor);

		boolean result = false;

		subMonitor.beginTask("Creating markers", 1); //$NON-NLS-1$

		if (!diagnostic.getChildren().isEmpty()) {
			// A diagnostic with a null message is only a grouping node, so its children are
			// recursed into. Otherwise only the direct children get markers and grandchildren are
			// dropped.
			if (diagnostic.getMessage() == null) {
				subMonitor.setWorkRemaining(diagnostic.getChildren().size());

				// an empty overall diagnostic
				for (Diagnostic child : diagnostic.getChildren()) {
					result |= createMarkers(container, child, subMonitor.newChild(1));
				}
			} else {
				subMonitor.setWorkRemaining(diagnostic.getChildren().size());

				// process each child diagnostic individually
				for (Diagnostic child : diagnostic.getChildren()) {
					result |= createMarker(container, child, diagnostic);
					subMonitor.worked(1);
				}
			}
		} else {
			// create a marker for the overall diagnostic
			result = createMarker(container, diagnostic, null);
			subMonitor.worked(1);

		}

		return result;
	}

	/**
	 * Creates a marker for a given diagnostic, ignoring its children.
	 * 
	 * @param resource
	 *            the resource on which to create a marker (must actually exist
	 *            in the workspace)
	 * @param diagnostic
	 *            the diagnostic to put in the markers
	 * @param parent
	 *            the parent of the diagnostic
	 */
	private static boolean createMarker(final IResource resource, final Diagnostic diagnostic,
			final Diagnostic parent) {
		// Skips OK and INFO.
		if (diagnostic.getSeverity() < Diagnostic.WARNING) {
			// only create markers for severities of warning and up
			return false;
		}

		if ((resource != null) && resource.exists()) {
			try {
				IMarker marker = resource.createMarker(MARKER_ID);

				// WARNING maps to a warning marker; ERROR and CANCEL map to an error marker.
				int markerSeverity;
				int severity = diagnostic.getSeverity();

				if (severity < Diagnostic.WARNING) {
					markerSeverity = IMarker.SEVERITY_INFO;
				} else if (severity < Diagnostic.ERROR) {
					markerSeverity = IMarker.SEVERITY_WARNING;
				} else {
					markerSeverity = IMarker.SEVERITY_ERROR;
				}

				marker.setAttribute(IMarker.SEVERITY, markerSeverity);

				String message = diagnostic.getMessage();

				if (message != null) {
					marker.setAttribute(IMarker.MESSAGE, message);
				}
				adjustMarker(marker, diagnostic, parent);

				return true;
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	protected static void adjustMarker(IMarker marker, Diagnostic diagnostic, Diagnostic parent) throws CoreException {
		// Without data, the marker gets no URI and no location.
		if (diagnostic.getData() == null || diagnostic.getData().isEmpty()) {
			return;
		}
		// Only the first data entry is used, and only if it is an EObject.
		Object source = diagnostic.getData().get(0);
		if (source instanceof EObject) {
			// A stereotype application is replaced by its base UML element, so the marker points
			// at the model element.
			if (UMLUtil.getBaseElement((EObject) source) != null) {
				source = UMLUtil.getBaseElement((EObject) source);
			}
			URI tempUri = EcoreUtil.getURI((EObject) source);
			marker.setAttribute(EValidator.URI_ATTRIBUTE, tempUri.toString());
			marker.setAttribute(IMarker.LOCATION, getFormattedLocation((EObject) source));
		}

	}
}
