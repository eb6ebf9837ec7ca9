/*
 * Finds a problem marker on one fixed model file of the live validation example project and opens
 * the Quick Fix dialog for it. getMarker scans that file's markers of a given type and returns the
 * first whose message matches a regular expression. runQuickFixWizard uses it, checks that
 * resolutions exist, reveals the marker in the Problems view, then runs the Problems view's quick
 * fix handler with an evaluation context that hands back that view.
 */
package com.syvilia.bridges.ea.examples.doc.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.views.markers.QuickFixHandler;
import org.eclipse.ui.views.markers.MarkerSupportView;
import org.eclipse.ui.views.markers.MarkerViewUtil;

public class QuickFixUtil {

	/**
	 * Opens the Quickfix wizard for the marker matching the given type and message pattern.
	 */
	public static void runQuickFixWizard(String markerType, String markerNamePattern) {
		// Returns quietly when no marker matches or the marker has no resolutions, so nothing is
		// shown.
		IMarker marker = getMarker(markerType, markerNamePattern);
		if (marker == null) {
			return;
		}

		IMarkerResolution[] resolutions = IDE.getMarkerHelpRegistry().getResolutions(marker);
		if (resolutions == null || resolutions.length == 0) {
			return;
		}
		
		try {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			
			Map<IMarkerResolution, Collection<IMarker>> resolutionsMap = 
					new HashMap<IMarkerResolution, Collection<IMarker>>();
			
			for (IMarkerResolution resolution : resolutions) {
				resolutionsMap.put(resolution, Collections.singletonList(marker));
			}
			
			// Passing true opens the Problems view if needed and selects the marker there, so the
			// handler finds it in that view.
			MarkerViewUtil.showMarker(page, marker, true);
			
			MarkerSupportView problemsView = (MarkerSupportView)
					page.findView("org.eclipse.ui.views.ProblemView");
			
			// Create an event whose context provides the Problems view
			ExecutionEvent event = new ExecutionEvent(null,
					Collections.emptyMap(), null,
					new ProblemsViewEvaluationContext(problemsView));

			// Create the handler
			AbstractHandler handler = new QuickFixHandler();
			
			// Execute the handler
			handler.execute(event);
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieve the IMarker belonging to the marker type and the pattern.
	 */
	public static IMarker getMarker(String markerType, String markerNamePattern) {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("SYVILIA EA-Bridge Live Validation Example Project");
			IFile file = project.getFile(new Path("model/Library.eap"));
			// Only markers of exactly markerType are searched, because subtypes are excluded; on a
			// single file the infinite depth adds nothing.
			IMarker[] markers = file.findMarkers(markerType, false, IResource.DEPTH_INFINITE);
			for (IMarker iMarker : markers) {
				Object msg = iMarker.getAttribute(IMarker.MESSAGE);
				// String.matches needs the whole message to match, so "Missing.*" matches "Missing
				// name" while "name" alone does not; messages that are not strings are skipped.
				if (msg instanceof String && ((String) msg).matches(markerNamePattern)) {
					return iMarker;
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// Null results when nothing matches or when the project or file does not exist, since
		// findMarkers then throws a CoreException.
		return null;
	}

	/**
	 * Returns the given view for every variable name asked for, so the quick fix handler takes the
	 * Problems view as the part it works on.
	 */
	private static class ProblemsViewEvaluationContext extends EvaluationContext {

		private MarkerSupportView view;

		public ProblemsViewEvaluationContext(MarkerSupportView view) {
			super(null, "");
			this.view = view;
		}

		@Override
		public Object getVariable(String name) {
			return view;
		}
	}
}
