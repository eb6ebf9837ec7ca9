/*
 * Validates an EA model file during a build and reports the findings as markers on that file.
 * doBuild loads the file through getRootElements and keeps only its UML Model roots.
 * performValidation then clears old markers, resolves proxies, runs the EMF batch validator and
 * the UML diagnostician, and adds markers for any EA load errors. When any marker is created, the
 * Problems view is opened; the loaded resource is unloaded afterwards either way. During
 * validation the sub-monitor sits in the resource set's load options under "PROGRESS_MONITOR" and
 * is removed on cancellation and in a finally block.
 */
package com.syvilia.bridges.ea.examples.runtime.internal.builders;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.examples.runtime.internal.utils.EABridgeMarkerUtils;
import com.syvilia.bridges.ea.examples.runtime.internal.validation.UMLDiagnostician;
import com.syvilia.bridges.ea.examples.runtime.validation.EAValidation;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.service.IBatchValidator;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Model;

/**
 * Builder for executing All EA-Bridge Example validations ({@link EAValidation}) during build time.
 *
 */
public class EABridgeValidationBuilder extends AbstractEABridgeBuilder {
	
	public static final String BUILDER_ID = "com.syvilia.bridges.ea.examples.runtime.validation.builder";
	
	/**
	 * Workbench view id used to look up the Problems view and open it if needed.
	 */
	private static final String PROBLEMS_VIEW_ID = "org.eclipse.ui.views.ProblemView";
	
	public EABridgeValidationBuilder() {
		super(EAValidation.class);
	}

	@Override
	protected void doBuild(IFile file, IProgressMonitor monitor) {
		// A null monitor is allowed; every use of it below is guarded.
		if(monitor != null) {
			monitor.subTask("EA-Bridge Example Validator: " + file.getName() + "...");
		}
		try {
			List<EObject> rootElements = getRootElements(file, monitor);
			// Validation is skipped when there is no Model root or the build was cancelled; in the
			// no-model case getRootElements has already added markers for the load errors.
			if(rootElements != null && !rootElements.isEmpty() && (monitor == null || !monitor.isCanceled())){
				if(performValidation(file, rootElements, monitor)) {
					showProblemsView();
				}
			}
			// Unloading frees the model so the next build reads the file again; a failure here is
			// only printed and does not stop the build.
			try {
				if(rootElements != null && rootElements.size() > 0)
					rootElements.get(0).eResource().unload();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if(monitor != null) {
				monitor.done();
				monitor.subTask("");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	private void showProblemsView() {
		try {
			// Workbench calls must run on the UI thread, so the lookup is posted asynchronously
			// and the build does not wait for it; showView is called only when no view instance
			// exists.
			Display.getDefault().asyncExec(() -> {
				try{
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					IWorkbenchPage workbenchPage = window.getActivePage();
					IViewReference viewReference = workbenchPage.findViewReference(PROBLEMS_VIEW_ID);
					IViewPart problemsView = (viewReference == null ? null : viewReference.getView(true));
					if(problemsView == null) {
						workbenchPage.showView(PROBLEMS_VIEW_ID);
					}
				} catch(Exception e) {
					// showing the view is best effort only
				}
			});
		} catch (Exception e){
			// showing the view is best effort only
		}
	}

	private List<EObject> getRootElements(IFile file, IProgressMonitor monitor) throws FileNotFoundException {
		EAResource resource = EAResourceUtils.loadEAResourceSilent(file, true, monitor);
		// Only Model roots are collected; other top-level contents of the resource are ignored.
		List<EObject> models = new ArrayList<EObject>(4);
		for(EObject root : resource.getContents()) {
			if(root instanceof Model) {
				models.add(root);
			}
		}
		// A load that ended early (e.g. refused by the license check) has no model; its errors get markers all the same.
		if (models.isEmpty()) {
			for (EAModelError error : EAResourceUtils.getEAModelErrors(resource)) {
				EABridgeMarkerUtils.addMarker(file, error.getContextElement(), error, null);
			}
		}
		return models;
	}
	
	
	private boolean performValidation(IFile file, List<EObject> rootElements, IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor);
		// Work units: 5 for removing markers, 5 for resolving proxies, 90 for the validation pass,
		// plus one child per EA error.
		subMonitor.beginTask("Performing Validation: ", 100);
		if (rootElements == null || rootElements.size() == 0)
			return false;
		
		Resource resource = rootElements.get(0).eResource();		
		// Removing the previous build's markers first keeps stale problems from remaining after
		// they are fixed.
		EABridgeMarkerUtils.removeMarkers(file, subMonitor.newChild(5));
		subMonitor.setWorkRemaining(95);
		// The monitor is placed in the load options before proxies are resolved, because resolving
		// can load further resources.
		setMonitorInResourceSetOptions(monitor, subMonitor, resource);
		
		for(EObject element : rootElements) {
			if(monitor != null && monitor.isCanceled()) {
				removeMonitorFromResourceSetOptions(monitor, resource);
				return false;
			}
			//Resolve proxies to external resources
			EcoreUtil.resolveAll(element);
		}
		
		subMonitor.worked(5);
		boolean markersCreated = false;
		try{
			// Live constraints are included so they also run in batch mode; successes are not
			// reported, so the returned status holds only problems.
			IBatchValidator validator = (IBatchValidator) ModelValidationService.getInstance().newValidator(EvaluationMode.BATCH);
			validator.setIncludeLiveConstraints(true);
			validator.setReportSuccesses(false);
			SubMonitor loopProgress = subMonitor.newChild(90).setWorkRemaining(rootElements.size());
			markersCreated = validateElement(rootElements, validator, file, loopProgress, monitor, subMonitor);
			// Errors recorded on the EA resource while loading are turned into markers as well,
			// alongside the validator results.
			List<EAModelError> eaErrors = EAResourceUtils.getEAModelErrors(resource);
			for(EAModelError error : eaErrors) {
				markersCreated |= EABridgeMarkerUtils.addMarker(file, error.getContextElement(), error, subMonitor.newChild(1));
			}
			subMonitor.subTask("Collecting EA model errors");
		} catch (Exception e){
			e.printStackTrace();
		}
		finally {
			removeMonitorFromResourceSetOptions(monitor, resource);
		}
		return markersCreated;
	}
	
	
	/**
	 * Runs one batch validation over all elements, then the UML diagnostician on each element;
	 * returns true if any marker call reports that it created a marker.
	 */
	private static boolean validateElement(Collection<EObject> elements, IBatchValidator validator, IFile file, SubMonitor loopProgress, IProgressMonitor monitor, SubMonitor subMonitor) {
		SubMonitor innerLoopProgress = loopProgress.newChild(1).setWorkRemaining(10);
		if(monitor != null && monitor.isCanceled()) {
			return false;
		}
		boolean markerCreated = false;
		subMonitor.subTask("EA-Bridge Validation on " + file.getFullPath());
		IStatus result = validator.validate(elements, innerLoopProgress.newChild(7));

		subMonitor.subTask("Creating Markers for " + file.getFullPath());
		// The combined batch status is attached to the first element; the caller ensures the list
		// is not empty.
		markerCreated |= EABridgeMarkerUtils.addMarker(file, elements.iterator().next(), result, innerLoopProgress.newChild(1));
		
		innerLoopProgress.setWorkRemaining(2);

		subMonitor.subTask("UML Validation on " + file.getFullPath());
		for (EObject element : elements) {
			Diagnostic emfResult = UMLDiagnostician.INSTANCE.validate(element);
			subMonitor.subTask("Creating Markers for " + file.getFullPath());
			markerCreated |= EABridgeMarkerUtils.createMarkers(file, emfResult, innerLoopProgress.newChild(1));
		}
		
		innerLoopProgress.worked(1);
		innerLoopProgress.done();
		return markerCreated;
	}
	
	
	/**
	 * Does nothing without a monitor or a resource set, matching the conditions under which the
	 * option was set.
	 */
	private static void removeMonitorFromResourceSetOptions(IProgressMonitor monitor, Resource resource) {
		if(monitor != null) {
			ResourceSet resourceSet = resource.getResourceSet();
			if(resourceSet != null) {
				resourceSet.getLoadOptions().remove("PROGRESS_MONITOR");
			}
		}
	}
	
	
	/**
	 * The option is set only when a monitor was passed and the resource belongs to a resource set.
	 */
	private static void setMonitorInResourceSetOptions(IProgressMonitor monitor, SubMonitor subMonitor, Resource resource) {
		if(monitor != null) {
			ResourceSet resourceSet = resource.getResourceSet();
			if(resourceSet != null) {
				resourceSet.getLoadOptions().put("PROGRESS_MONITOR", subMonitor);
			}
		}
	}
}
