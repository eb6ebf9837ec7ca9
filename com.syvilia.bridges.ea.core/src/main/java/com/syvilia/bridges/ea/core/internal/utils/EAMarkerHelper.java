package com.syvilia.bridges.ea.core.internal.utils;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/** Helper to set markers at EObjects of {@link EAFactoryContext}s. */
public class EAMarkerHelper  {
	
	/**
	 * Attribute keys stored on markers; any code reading these markers must use the same keys.
	 */
	public static final String MARKER_ATTRIBUTE__QUICKFIX = "eafix";
	public static final String MARKER_ATTRIBUTE__FEATURE = "feature";
	public static final EAMarkerHelper INSTANCE = new EAMarkerHelper();
	
	/**
	 * Calculates a nested EObject structure by name, i.e. <i>Package::PackageableElement1</i>.
	 */
	public String getFormattedLocation(EObject anObj) {
		if (anObj == null) {
			return null;
		}
		// Recurses up the containment tree; the root's parent is null, so it gets no "::" prefix,
		// giving e.g. Model::Pkg::Class1.
		String parent = getFormattedLocation(anObj.eContainer());
		String name = getFormattedName(anObj);
		return (parent != null ? (parent + "::") : "") + name;
	}

	/**
	 * Calculates the nearest best uri of the object. If nothing is found, it tries the uri of its containers.
	 */
	public String getBestUri(EObject anObj) {
		if (anObj == null) {
			return null;
		}
		URI uri = EcoreUtil.getURI(anObj);
		if (uri != null) {
			return uri.toString();
		}
		// Returns null only when no object up to the root yields a URI.
		return getBestUri(anObj.eContainer());
	}

	/** 
	 * Determines the name of the provided object. First checks via {@link ENamedElement#getName()}, then checks for a 'name' feature via {@link EStructuralFeature} from eClass. 
	 * <ul>
	 * <li>If that turns out empty, it returns the name of the eClass along with the containing feature.</li>
	 * <li>If the containing feature is multi according to the multiplicity, then it adds the index as well.</li>
	 * </ul>
	 */
	protected String getFormattedName(EObject anObj) {
		if (anObj instanceof ENamedElement) {
			String name = ((ENamedElement) anObj).getName();
			// Blank names count as missing, so a location never contains an empty segment.
			if (name != null && !name.trim().isEmpty()) {
				return name;
			}
		}
		EClass eClass = anObj.eClass();
		// Looked up reflectively so objects that have a "name" attribute but are not
		// ENamedElements still get their name.
		EStructuralFeature nameFeat = eClass.getEStructuralFeature("name");
		if (nameFeat != null) {
			Object name = anObj.eGet(nameFeat);
			if (name instanceof String && !((String)name).trim().isEmpty()) {
				return (String) name;
			}
		}
		if (anObj.eContainingFeature() != null) {
			EStructuralFeature feature = anObj.eContainingFeature();
			if (feature.isMany()) {
				// The index is the position in the container's list, e.g. the third element gives
				// "<Property (ownedAttribute,2)>".
				List<?> list = (List<?>) anObj.eContainer().eGet(anObj.eContainingFeature());
				int index = list.indexOf(anObj);
				return "<" + eClass.getName() + " (" + feature.getName() + "," + index + ")" + ">";
			} else {
				return "<" + eClass.getName() + " (" + feature.getName() + ")" + ">";
			}
		} else {
			// Root objects have no containing feature, so only the class name is used.
			return "<" + eClass.getName() + ">";
		}
	}

	/** Adds a marker with the provided parameters to the workspace file at the provided {@code eStoreUri#toPlatformString(true)}. */
	public void addMarker(URI eStoreUri, String markerId, String aMessage, int aSeverity, int aPriority, String feature, String location, String uri, String quickFixes) {
		// getFile only returns a handle; if the file does not exist, no marker is added and no
		// error is reported.
		IFile riml = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(eStoreUri.toPlatformString(true)));
		if (riml != null && riml.exists()) {
			addMarker(riml, markerId, aMessage, aSeverity, aPriority, feature, location, uri, quickFixes);
		}
	}

	/**
	 * Add a marker by the properties extracted from the eObject.<br>
	 * Uses {@link #getBestUri(EObject)} to set the {@link IMarker} property <i>uri</i>
	 * @return true if a marker was added, false if the marker was not created (i.e. if a marker at the eObject with the provided properties already exists).
	 */
	public boolean addMarker(IFile file, String markerId, String aMessage, int aSeverity, int aPriority, String feature,
			EObject anObj, String quickFixes) {
		String locationStr = getFormattedLocation(anObj);
		String eUri = getBestUri(anObj);
		return addMarker(file, markerId, aMessage, aSeverity, aPriority, feature, locationStr, eUri, quickFixes);
	}
	
	/**
	 * Add a marker by the provided location and uri attributes.
	 * @return true if a marker was added, false if the marker was not created (i.e. if a marker at the eObject with the provided properties already exists).
	 */
	public boolean addMarker(IFile file, String markerId, String aMessage, int aSeverity, int aPriority, String feature, String aLocation, String aUri, String quickFixes) {
		// Duplicates are matched on severity, priority, message, location and uri only; feature
		// and quickFixes are not compared.
		IMarker existingMarker = getExistingMarker(file, markerId, aMessage, aSeverity, aPriority, aLocation, aUri);
		if (existingMarker != null) {
			// marker at that location with that message already exists
			return false;
		}
		
		try {
			IMarker marker = file.createMarker(markerId);
			if (marker.exists()) {
				marker.setAttribute(IMarker.MESSAGE, aMessage);
				marker.setAttribute(IMarker.SEVERITY, aSeverity);
				marker.setAttribute(IMarker.PRIORITY, aPriority);
				marker.setAttribute(IMarker.LOCATION, aLocation);
				if (aUri != null) {
					marker.setAttribute("uri", aUri);
				}
				if (quickFixes != null) {
					marker.setAttribute(MARKER_ATTRIBUTE__QUICKFIX, quickFixes);
				}
				if (feature != null) {
					marker.setAttribute(MARKER_ATTRIBUTE__FEATURE, feature);
				}
			}
		} catch (CoreException e) {
			// A failure is logged and reported as false, the same result as a duplicate.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** Returns a marker existing at the file with the provided properties or null if no such marker exists. */
	protected IMarker getExistingMarker(IFile file, String markerId, String aMessage, int aSeverity, int aPriority,
			String aLocation, String aUri) {
		// Required because the comparison below calls aMessage.equals.
		if (aMessage == null) {
			throw new IllegalArgumentException("message must not be null");
		}
		try {
			// includeSubtypes=false, so only markers of exactly this type are matched.
			IMarker[] markers = file.findMarkers(markerId, false, IResource.DEPTH_INFINITE);
			for (IMarker m : markers) {
				// Integer.valueOf is used because int attributes come back from getAttribute as
				// Integer objects.
				if (Integer.valueOf(aSeverity).equals(m.getAttribute(IMarker.SEVERITY))
						&& Integer.valueOf(aPriority).equals(m.getAttribute(IMarker.PRIORITY))
						&& aMessage.equals(m.getAttribute(IMarker.MESSAGE))
						&& equals(aLocation, m.getAttribute(IMarker.LOCATION))
						&& equals(aUri, m.getAttribute("uri"))) {
					return m;
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Null-aware comparison: a null string matches only a missing attribute.
	 */
	private boolean equals(String str1, Object obj) {
		if (str1 == null) {
			return obj == null;
		}
		return str1.equals(obj);
	}
	
	/** 
	 * Tries to remove a marker with the provided properties from the {@link IFile} at the provided {@code eStoreUri#toPlatformString(true)}.
	 */
	public void removeMarker(URI eStoreUri, String markerId, String aMessage, int aSeverity, int aPriority, String aLocation, String aUri) {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(eStoreUri.toPlatformString(true)));
		if (file != null && file.exists()) {
			removeMarker(file, markerId, aMessage, aSeverity, aPriority, aLocation, aUri);
		}
	}

	/** Finds and removes an existing marker from the file by the provided properties. */
	private void removeMarker(IFile file, String markerId, String aMessage, int aSeverity, int aPriority, String aLocation,
			String aUri) {
		// Only the first matching marker is deleted.
		IMarker existingMarker = getExistingMarker(file, markerId, aMessage, aSeverity, aPriority, aLocation, aUri);
		if (existingMarker != null) {
			try {
				existingMarker.delete();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	
}
