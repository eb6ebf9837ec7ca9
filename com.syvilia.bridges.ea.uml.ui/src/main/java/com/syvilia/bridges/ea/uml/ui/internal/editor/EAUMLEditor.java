package com.syvilia.bridges.ea.uml.ui.internal.editor;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.licmgmt.IEclipseLicenseManager;
import com.syvilia.licmgmt.IEclipseLicenseService;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.ui.IEclipseLicenseUIService;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.ui.editor.ProblemEditorPart;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.ui.provider.DiagnosticDecorator;
import org.eclipse.emf.edit.ui.util.EditUIUtil;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.uml2.uml.editor.presentation.UMLEditor;

/**
 * A specific UML editor for UML files from Enterprise Architect
 * that supports re-validation of the resource.
 */
public class EAUMLEditor extends UMLEditor {
	private static final String SPHINX_UML_EDITOR_ID = "org.eclipse.sphinx.examples.uml2.ide.ui.editors.uml2";
	private static final String SPHINX_BUNDLE_ID = "com.syvilia.bridges.ea.uml.sphinx";
	private static final String SPHINX_NATURE_ID = "com.syvilia.bridges.ea.uml.sphinx.nature";
	private boolean sphinxEditorTriggered = false;

	@Override
	protected void updateProblemIndication() {
		// refresh the diagnostic decorators of EA resources that have errors or warnings
		final Resource resource = getResource();
		// Only loaded EAResources with errors or warnings re-trigger the decorators.
		boolean resourceHasIssues = resourceHasIssues(resource);
		// still raise any error markers the original method would handle
		super.updateProblemIndication();

		if (resourceHasIssues) {
			// will retrigger the DiagnosticDecorator
			updateDecorators(resource);
		}
	}

	private Resource getResource() {
		// This can be null for inputs without a URI. Callers then receive a null resource.
		URI resourceURI = EditUIUtil.getURI(getEditorInput(), editingDomain.getResourceSet().getURIConverter());
		if (resourceURI != null) {
			// keep best-guess Resource
			return getEditingDomain().getResourceSet().getResource(resourceURI, false);
		}
		return null;
	}

	private void updateDecorators(Resource resource) {
		if (resource != null) {
			IEditorInput editorInput = getEditorInput();
			if (editorInput instanceof FileEditorInput) {
				final IFile file = ((FileEditorInput) editorInput).getFile();
				// Re-Validate with a Diagnostic, the DiagnosticDecorator will pick up on this.
				if (file != null) {
					DiagnosticDecorator.DiagnosticAdapter.update(resource, markerHelper.getMarkerDiagnostics(resource, file, false));
				}
			}
		}
	}

	private boolean resourceHasIssues(Resource resource) {
		try {
			if (resource instanceof EAResource && resource.isLoaded()) {
				return !resource.getErrors().isEmpty() || !resource.getWarnings().isEmpty();
			}
			//no issue possible if resource not loaded or not an EAResource
			return false;
		} catch (Exception e) {
			if (EABridgeActivator.DEBUG_MODE)
				e.printStackTrace();
			return false;
		}
	}

	@Override
	public Diagnostic analyzeResourceProblems(Resource resource, Exception exception) {
		if (resource == null) {
			// For example, "Resource initialization failed with an IOException: <message>", or
			// just the first part when the exception is null.
			String msg = "Resource initialization failed" + (exception == null ? ""
					: " with an " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
			return new BasicDiagnostic(Diagnostic.ERROR, "com.syvilia.bridges.ea.uml.ui", 0, msg, new Object[] { exception });
		} else
			return super.analyzeResourceProblems(resource, exception);
	}
	
	@Override
	public void createPages() {
		super.createPages();
		
		addInvalidLicenseHandler();
	}
	
	private void addInvalidLicenseHandler() {
		final Resource resource = getResource();
		// Only an EAResource whose first root is an EClass is treated as carrying the license info
		// class. Any other resource is left alone.
		if(!(resource instanceof EAResource) || resource.getContents().isEmpty() || !(resource.getContents().get(0) instanceof EClass))
			return;
		EClass invalidLicenseInfoClass;
		try {
			// If this throws a LicenseException, the name is not shortened and no extra item or
			// listener is added.
			final IEclipseLicenseManager licenseManager = IEclipseLicenseService.INSTANCE.getLicenseManager("syvilia_bridges_ea",
					EABridgeActivator.getVersion());
			invalidLicenseInfoClass = (EClass) resource.getContents().get(0);

			// Replace the license exception text shown as the class name by a short product message
			if (invalidLicenseInfoClass.getName() != null && invalidLicenseInfoClass.getName()
					.endsWith("; please make sure you have a valid license: http://www.syvilia.com/eabridge/")) {
				invalidLicenseInfoClass.setName("Invalid or missing license for SYVILIA EA-Bridge");
			}

			// Extend the invalid license info class with a new class whose name tells how to get more help to resolve the issue
			EClass openDialogInfo = EcoreFactory.eINSTANCE.createEClass();
			openDialogInfo.setName("Double click this item to see options how to acquire a valid license.");
			// This is appended as a further root, so it appears next to the license info class in
			// the tree.
			resource.getContents().add(openDialogInfo);

			// Open the invalid license resolution on double click onto the class
			selectionViewer.addDoubleClickListener(e -> {
				// The listener fires for every double-click in the viewer. It returns early for
				// structured selections whose first element is not the added class.
				if (e.getSelection() instanceof IStructuredSelection && ((IStructuredSelection) e.getSelection()).getFirstElement() != openDialogInfo) {
					return;
				}
				IEclipseLicenseUIService.INSTANCE.openHandleInvalidLicenseDialog(licenseManager);
			});
		} catch (LicenseException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setActivePage(int pageIndex) {
		// There is nothing to activate before any page exists.
		if (getPageCount() == 0) {
			return;
		}
		// The problem page is not activated when the first resource has contents. The Sphinx check
		// follows only a real activation.
		if (!(getEditor(pageIndex) instanceof ProblemEditorPart) || getEditingDomain().getResourceSet().getResources().isEmpty()
				|| getEditingDomain().getResourceSet().getResources().get(0).getContents().isEmpty()) {
			super.setActivePage(pageIndex);
			openSphinxEditorForSphinxModel();
		}
	}

	private void openSphinxEditorForSphinxModel() {
		// The flag is set before any check, so the Sphinx lookup runs at most once per editor,
		// even when it bails out.
		if (sphinxEditorTriggered) {
			return;
		}
		sphinxEditorTriggered = true;

		IEditorInput editorInput = getEditorInput();
		if (!(editorInput instanceof IFileEditorInput)) {
			return;
		}

		IProject project = ((IFileEditorInput) editorInput).getFile().getProject();

		// check for sphinx nature
		try {
			if (project.getNature(SPHINX_NATURE_ID) == null) {
				// project is not a sphinx project
				return;
			}
		} catch (CoreException e) {
			if (EABridgeActivator.DEBUG_MODE)
				e.printStackTrace();
			return;
		}

		// check for sphinx editor bundle
		if (Platform.getBundle(SPHINX_BUNDLE_ID) == null) {
			// sphinx bundle not installed
			return;
		}

		Display display = getSite().getShell().getDisplay();
		// This is deferred until the current page activation has returned.
		display.asyncExec(() -> {
			try {
				IWorkbenchPage page = getSite().getPage();
				// MATCH_INPUT | MATCH_ID reuses a Sphinx editor already open on the same file
				// instead of opening a second one.
				IEditorPart sphinxEditor = page.openEditor(editorInput, SPHINX_UML_EDITOR_ID, true,
						IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
				if (sphinxEditor != null) {
					// set default editor for the given resource
					IDE.setDefaultEditor(((FileEditorInput) editorInput).getFile(), SPHINX_UML_EDITOR_ID);
					// Closing is deferred once more, until after the Sphinx editor is open.
					// Passing false closes without a save prompt.
					display.asyncExec(() -> getSite().getPage().closeEditor(EAUMLEditor.this, false));
				}
			} catch (PartInitException e) {
				if (EABridgeActivator.DEBUG_MODE)
					e.printStackTrace();
			}
		});
	}
}
