/*
 * Supplies Eclipse marker resolutions for EA models and runs them. A marker's "eafix" attribute
 * holds comma-separated quick-fix ids, which are mapped through IEAQuickFixMap.QUICKFIXES to
 * classes, instantiated, and wrapped one by one in an EAQuickFix bound to the marker's "uri". When
 * run, a resolution reads fragment, feature, message and location from every selected marker,
 * opens the resource once (as a loaded EAResource for model fixes, or as an EAModelDB for database
 * fixes), applies the fix to each marker, then saves or commits once if any fix reported a change
 * and the monitor was not cancelled. Classes that fail to instantiate are kept in a static set, so
 * they are logged once and skipped afterwards.
 */
package com.syvilia.bridges.ea.uml.ui.internal.quickfixes;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;
import com.syvilia.bridges.ea.uml.ui.internal.EABridgeUMLUIActivator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;

public class EAResolutionGenerator implements IMarkerResolutionGenerator2 {

	/**
	 * Shared by every generator instance and never cleared, so a class that fails once stays
	 * excluded for as long as this class is loaded.
	 */
	private static final Set<Class<? extends IEAQuickFix>> BROKEN_QUICKFIX_TYPES = new HashSet<>();

	@Override
	public IMarkerResolution[] getResolutions(IMarker marker) {

		try {
			// Any failed check on the URI (not a String, resource missing, not an EA URI) gives an
			// empty array rather than null.
			Object uriString = marker.getAttribute("uri");
			if (!(uriString instanceof String)) {
				return new IMarkerResolution[0];
			}

			URI uri = URI.createURI((String) uriString);
			if (uri == null || !URIConverter.INSTANCE.exists(uri, null)) {
				return new IMarkerResolution[0];
			}

			if (!EAResourceUtils.isEaUri(uri)) {
				return new IMarkerResolution[0];
			}

			// hasResolutions checks only the ids, while this path also checks the URI and
			// instantiates the classes, so the two can disagree for the same marker.
			List<Class<? extends IEAQuickFix>> quickFixTypes = getQuickFixTypes(marker);
			List<IEAQuickFix> quickFixes = loadQuickFixes(quickFixTypes);
			if (quickFixes != null && !quickFixes.isEmpty()) {

				IMarkerResolution[] resolutions = new IMarkerResolution[quickFixes.size()];
				for (int i = 0; i < quickFixes.size(); i++) {
					resolutions[i] = new EAQuickFix(marker, quickFixes.get(i), uri);
				}
				return resolutions;
			}

		} catch (CoreException e) {
			e.printStackTrace();
		}

		return new IMarkerResolution[0];
	}

	private List<IEAQuickFix> loadQuickFixes(List<Class<? extends IEAQuickFix>> quickFixTypes) {
		List<IEAQuickFix> quickFixes = new ArrayList<>(quickFixTypes.size());
		for (Class<? extends IEAQuickFix> clazz : quickFixTypes) {
			if (BROKEN_QUICKFIX_TYPES.contains(clazz)) {
				continue;
			}
			try {
				// A new instance is made on each call, so per-instance state such as a cached
				// lookup lives only as long as this resolution.
				IEAQuickFix quickFix = clazz.newInstance();
				quickFixes.add(quickFix);
			} catch (Exception e) {
				// Set.add returns true only the first time a class fails, which limits logging to
				// one entry per class.
				if (BROKEN_QUICKFIX_TYPES.add(clazz)) {
					String msg = "Failed to load quick fix: " + clazz.getSimpleName();
					EABridgeUMLUIActivator.log(msg, IStatus.ERROR, e, false, true);
				}
			}
		}
		return quickFixes;
	}

	@Override
	public boolean hasResolutions(IMarker marker) {
		try {
			return !getQuickFixTypes(marker).isEmpty();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Ids are not trimmed and unknown ones are dropped silently: "a, b" yields "a" and " b", and "
	 * b" matches only if the map holds that exact key; a duplicate such as "a,a" gives the class
	 * twice.
	 */
	private List<Class<? extends IEAQuickFix>> getQuickFixTypes(IMarker marker) throws CoreException {
		String[] quickfixIds = getQuickFixIds(marker);
		if (quickfixIds != null && quickfixIds.length > 0) {
			List<Class<? extends IEAQuickFix>> list = new ArrayList<>(quickfixIds.length);
			for (String id : quickfixIds) {
				Class<? extends IEAQuickFix> clazz = IEAQuickFixMap.QUICKFIXES.get(id);
				if (clazz != null) {
					list.add(clazz);
				}
			}
			return list;
		}
		return Collections.emptyList();
	}

	private String[] getQuickFixIds(IMarker marker) throws CoreException {
		Object quickfixString = marker.getAttribute("eafix");
		// A blank or non-String attribute gives null rather than an empty array, and both callers
		// check for null.
		if (quickfixString instanceof String && !((String) quickfixString).trim().isEmpty()) {
			return ((String) quickfixString).split(",");
		}
		return null;
	}

	/**
	 * Lets fixAll drive model fixes and database fixes with the same loop.
	 */
	private interface QuickfixRunner {
		boolean run(QuickFixParams params) throws Exception;
	}

	private static class QuickFixParams {
		final String fragment;
		final String feature;
		final String message;
		final String location;

		public QuickFixParams(IMarker marker) throws CoreException {
			Object uriString = marker.getAttribute("uri");
			// Only the fragment is kept, because the resource part is already held by the
			// resolution as resourceUri.
			fragment = URI.createURI((String) uriString).fragment();
			feature = (String) marker.getAttribute("feature");
			message = (String) marker.getAttribute(IMarker.MESSAGE);
			location = (String) marker.getAttribute(IMarker.LOCATION);
		}
	}

	/**
	 * A resolution for one quick fix that can be applied to several markers of the same resource
	 * in one batch.
	 */
	private class EAQuickFix extends WorkbenchMarkerResolution {

		private final IEAQuickFix quickFix;
		private final URI resourceUri;
		private final IMarker selectedMarker;

		public EAQuickFix(IMarker marker, IEAQuickFix quickFix, URI uri) {
			this.selectedMarker = marker;
			this.quickFix = quickFix;
			// Dropping fragment and query leaves the URI of the model file, which is the form
			// hasMyResourceUri compares against.
			this.resourceUri = uri.trimFragment().trimQuery();
		}

		@Override
		public String getLabel() {
			return quickFix.getLabel();
		}

		@Override
		public String getDescription() {
			return quickFix.getDescription();
		}

		@Override
		public Image getImage() {
			return EABridgeUMLUIActivator.getSyviliaImage16();
		}

		/**
		 * Offers for batch fixing only those markers that list this fix's id and point into the
		 * same file; the selected marker itself is left out.
		 */
		@Override
		public IMarker[] findOtherMarkers(IMarker[] markers) {
			List<IMarker> compatibleMarkers = new ArrayList<>();
			for (IMarker marker : markers) {
				try {
					if (marker != selectedMarker && hasMyQuickFix(marker) && hasMyResourceUri(marker)) {
						compatibleMarkers.add(marker);
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			return compatibleMarkers.toArray(new IMarker[compatibleMarkers.size()]);
		}

		private boolean hasMyResourceUri(IMarker marker) throws CoreException {
			Object uriString = marker.getAttribute("uri");
			if (uriString instanceof String) {
				URI uri = URI.createURI((String) uriString);
				return uri.trimFragment().trimQuery().equals(resourceUri);
			}
			return false;
		}

		private boolean hasMyQuickFix(IMarker marker) throws CoreException {
			String[] quickFixIds = getQuickFixIds(marker);
			if (quickFixIds != null) {
				for (String id : quickFixIds) {
					if (quickFix.getId().equals(id)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public void run(IMarker marker) {
			// A single marker goes through the batch path with no monitor, so cancellation is
			// never seen there.
			run(new IMarker[] { marker }, null);
		}

		@Override
		public void run(IMarker[] markers, IProgressMonitor monitor) {
			try {
				// Markers whose attributes cannot be read are dropped from the batch; a
				// ClassCastException from an attribute of the wrong type ends the whole run in the
				// catch below.
				List<QuickFixParams> params = getQuickFixParams(markers);

				// The interface the fix implements picks how the resource is opened; a fix
				// implementing neither does nothing.
				if (quickFix instanceof IEADatabaseQuickFix) {
					runDatabaseFix(params, monitor);
				} else if (quickFix instanceof IEAModelQuickFix) {
					runModelFix(params, monitor);
				}

			} catch (Exception e) {
				String msg = "Failed to run quick fix '" + quickFix.getLabel() + "' on: " + resourceUri;
				EABridgeUMLUIActivator.log(msg, IStatus.ERROR, e, false, true);
			}
		}

		private List<QuickFixParams> getQuickFixParams(IMarker[] markers) {
			List<QuickFixParams> params = new ArrayList<>(markers.length);
			for (int i = 0; i < markers.length; i++) {
				try {
					params.add(new QuickFixParams(markers[i]));
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			return params;
		}

		/**
		 * The resource is loaded once for all markers and saved only after every fix has run;
		 * unload in finally runs even when a fix or the save fails, and its own errors are
		 * discarded.
		 */
		private void runModelFix(List<QuickFixParams> params, IProgressMonitor monitor) throws IOException {

			if (monitor != null && monitor.isCanceled()) {
				return;
			}

			if (monitor != null) {
				monitor.subTask("Loading: " + resourceUri.lastSegment());
			}

			EAResource resource = EAResourceUtils.loadEAResourceSilent(resourceUri, false, monitor);
			try {
				boolean save = fixAll(params, monitor, param -> {
					return ((IEAModelQuickFix) quickFix).fix(resource, param.fragment, param.feature, param.message,
							param.location);
				});

				// A cancel during the fixes leaves the in-memory changes unsaved.
				if (save && (monitor == null || !monitor.isCanceled())) {
					resource.save(null);
				}

			} finally {
				try {
					resource.unload();
				} catch (Exception e) {
				}
			}
		}

		private void runDatabaseFix(List<QuickFixParams> params, IProgressMonitor monitor)
				throws ClassNotFoundException {
			if (monitor != null && monitor.isCanceled()) {
				return;
			}

			if (monitor != null) {
				monitor.subTask("Loading: " + resourceUri.lastSegment());
			}

			// The database is opened on the file path of the resource, one connection for the
			// whole batch.
			String path = URIToOSPathConverter.getFileFromURI(resourceUri);
			EAModelDB db = new EAModelDB(path, false, null, null, null, null);
			try {

				boolean save = fixAll(params, monitor, param -> {
					return ((IEADatabaseQuickFix) quickFix).fix(db, param.fragment, param.feature, param.message,
							param.location);
				});

				// Commit happens only when some fix changed a row and the run was not cancelled;
				// close still runs in finally either way.
				if (save && (monitor == null || !monitor.isCanceled())) {
					db.commit();
				}

			} finally {
				try {
					db.close();
				} catch (Exception e) {

				}
			}
		}

		/**
		 * Cancellation is checked before each marker, and a marker whose fix throws is logged and
		 * counts as no change while the loop goes on. For results true, false, false the method
		 * returns true.
		 */
		private boolean fixAll(List<QuickFixParams> params, IProgressMonitor monitor, QuickfixRunner runner) {
			boolean save = false;
			for (int i = 0; i < params.size(); i++) {
				if (monitor != null && monitor.isCanceled()) {
					break;
				}

				QuickFixParams param = params.get(i);
				if (monitor != null) {
					monitor.subTask("Applying quick fix to: " + param.fragment);
				}

				try {
					// Non-short-circuit |= means a later false never clears an earlier true, and
					// every runner is still called.
					save |= runner.run(param);
				} catch (Exception e) {
					String msg = "Quickfix '" + quickFix.getLabel() + "' failed for: " + param.fragment;
					EABridgeUMLUIActivator.log(msg, IStatus.ERROR, e, false, true);
				}
			}
			return save;
		}
	}
}
