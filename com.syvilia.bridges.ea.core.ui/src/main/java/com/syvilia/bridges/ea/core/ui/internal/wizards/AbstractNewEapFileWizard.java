package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFileUtils;
import com.syvilia.bridges.ea.core.internal.utils.LInfo;
import com.syvilia.bridges.ea.core.ui.internal.EABridgeUIActivator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard that creates a new eap file resource in the container chosen on its
 * page and opens the new file in an editor afterwards.
 */
public abstract class AbstractNewEapFileWizard extends AbstractEapWizard
		implements INewWizard {

	private NewEapFileWizardPage page;

	/**
	 * Creates the wizard with its window title and a progress monitor.
	 */
	public AbstractNewEapFileWizard() {
		super("New EAP file");
		// Lets the forked operation in performFinish report progress in the wizard dialog.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Sets the language of the given EAP file and saves the resource afterwards.
	 * 
	 * @param file
	 *            the file to modify
	 * @param language
	 *            the language to set
	 */
	protected void setLanguageAndSaveResource(IFile file, String language) {
		URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(),
				true);
		try {
			ResourceSet set = new ResourceSetImpl();
			// Opened writable because the resource is saved right after the language is set.
			set.getLoadOptions().put("OPTION_READONLY", Boolean.FALSE);
			EAResourceImpl resource = (EAResourceImpl) set.getResource(uri,
					true);
			resource.setGlobalEAOption("sLang", language);
			resource.save(null);
			// The throwaway resource set is not kept, so the resource is unloaded once saved.
			resource.unload();
		} catch (IOException e) {
			String msg = "Failed to set language '" + language
					+ "' to file: " + file.getFullPath().toString();
			// Only logged as a warning. The created file stays as copied, and the wizard still
			// goes on to open it.
			EABridgeUIActivator.log(msg, IStatus.WARNING, e, false, true);
		}
	}

	/**
	 * Adding the page to the wizard.
	 */
	@Override
	public void addPages() {
		page = new NewEapFileWizardPage(getInitialSelection());
		addPage(page);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	@Override
	public boolean performFinish() {
		// Page values are read here on the UI thread, because the operation below runs in a forked
		// thread and must not touch widgets.
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		final String eaLanguage = page.getEALanguage();

		IRunnableWithProgress op = monitor -> {
			try {
				doFinish(containerName, fileName, eaLanguage, monitor);
			} catch (CoreException e) {
				// The checked CoreException cannot leave IRunnableWithProgress directly. It is
				// unwrapped again below for the error dialog.
				throw new InvocationTargetException(e);
			} finally {
				monitor.done();
			}
		};
		try {
			// fork=true runs doFinish off the UI thread. cancelable=false, so the user cannot
			// cancel the run.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open so the user can retry.
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "Error",
					realException.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * The worker method. It creates the new file from an empty EAP file, sets
	 * its language if given, and opens the editor on the newly created file.
	 * 
	 * @throws CoreException
	 */
	private void doFinish(String containerName, String fileName, String language,
			IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("Creating " + fileName, 4);
		monitor.worked(1);
		try {
			IFile file = EAFileUtils.copyEmptyEapFile(containerName, fileName, monitor);
			// The language is written only when one was chosen and both LInfo checks allow it.
			// Otherwise the copied empty file is left unchanged.
			if (language != null && LInfo.isV() == null && !LInfo.isT()) {
				setLanguageAndSaveResource(file, language);
			}
			monitor.worked(1);
			monitor.setTaskName("Opening file...");
			// Opening is only scheduled here, so doFinish returns before the editor actually
			// appears.
			openFileInEditor(file, getEditorId(file));
		} catch (FileNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.syvilia.bridges.ea.core.ui",
					"Could not create new EAP file", e));
		}
		monitor.worked(1);
	}
	
	/**
	 * Get the editor id needed to open the file.
	 * @param fileAboutToOpen
	 * @return The editor id that should be used to open the file with, or null to use the default one
	 */
	protected String getEditorId(IFile fileAboutToOpen) {
		// Subclasses override this. Returning null or an empty string opens the workbench default
		// editor.
		return null;
	}

	/**
	 * Opens the file in an editor (with the provided id if present).
	 */
	private void openFileInEditor(IFile file, String editorId) {
		// Workbench pages must be accessed on the UI thread, and this is called from the forked
		// thread.
		getShell().getDisplay().asyncExec(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage();
			try {
				if (editorId != null && !editorId.isEmpty()) {
					IDE.openEditor(page, file, editorId, true);
				} else {
					IDE.openEditor(page, file, true);
				}
			} catch (PartInitException e) {
				// The file has already been created. performFinish has returned true by now, so
				// the wizard closes anyway.
				MessageDialog.openError(getShell(), "Could not open file",
						"Could not open file: " + file.getFullPath() +"\nError: "+e.getMessage());
			}
		});
	}

}
