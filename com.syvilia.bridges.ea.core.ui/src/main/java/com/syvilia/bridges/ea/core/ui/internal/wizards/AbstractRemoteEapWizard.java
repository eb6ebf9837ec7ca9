package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.utils.PropertiesHelper;
import com.syvilia.bridges.ea.core.ui.internal.EABridgeUIActivator;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Base wizard that saves a shortcut file holding a database connection string. It can optionally
 * open the file in the UML editor.
 */
abstract public class AbstractRemoteEapWizard extends AbstractEapWizard implements
		INewWizard {

	protected AbstractRemoteEapWizardPage page;

	/**
	 * Constructor
	 */
	public AbstractRemoteEapWizard(String windowTitle) {
		super(windowTitle);
	}

	abstract protected AbstractRemoteEapWizardPage createPage();

	/**
	 * Adding the page to the wizard.
	 */
	public void addPages() {
		page = createPage();
		addPage(page);
		setNeedsProgressMonitor(true);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	public boolean performFinish() {
		// getFile already shows its own error dialog, so returning false just keeps the wizard
		// open.
		final IFile file = getFile();
		if (file == null) {
			return false;
		}
		// The save runnable and the open flag are built here because they read widgets, which must
		// happen on the UI thread before the fork.
		final IRunnableWithProgress saveRunnable = saveEapShortcutFile(file);
		final boolean openModel = page.isOpenModel();
		// The array carries the result out of the lambda. doFinish either returns true or throws,
		// so result[0] is set whenever run returns normally.
		final Boolean[] result = new Boolean[1];
		IRunnableWithProgress op = monitor -> {
            try {

                result[0] = doFinish(file, saveRunnable, openModel, monitor);

            } catch (CoreException e) {
                throw new InvocationTargetException(e);
            }
        };
        try {
            getContainer().run(true, false, op);
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
        	
			// The cause is the exception raised inside the operation, including runtime exceptions
			// thrown by doFinish.
			final String msg = String.format("Saving or opening file '%s' failed with %s: %s",
					file.getName(), e.getCause().getClass().getSimpleName(), e.getCause().getMessage());
			// error log only, we show the error dialog next (to give the user feedback)
			EABridgeUIActivator.log(msg, IStatus.WARNING, e, false, true);
			// show user error message
			MessageDialog.openError(getShell(), "An exception occorred", msg + "\n\nSee error log for details.");
			
            return false;
        }
        return result[0].booleanValue();

	}

	/**
	 * Returns the file that is to be created, or <code>null</code> if the file
	 * path could not be determined / is not valid.
	 */
	private IFile getFile() {

		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The page only completes once this container exists as a project or folder.
		IResource resource = root.findMember(new Path(containerName));
		if (!resource.exists() || !(resource instanceof IContainer)) {
			MessageDialog.openError(getShell(), "Could not find parent",
					"Container '" + containerName + "' does not exist.");
			return null;
		}

		IContainer container = (IContainer) resource;
		// The file name is resolved relative to the chosen container.
		return container.getFile(new Path(fileName));

	}

	/**
	 * The worker method. It will save the file and, if requested, open the
	 * editor on the newly created file.
	 */

	private boolean doFinish(final IFile file,
			IRunnableWithProgress saveRunnable, final boolean openModel,
			IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("Creating file: " + file.getName(), 3);

		// Any save failure is rethrown unchecked and reaches the InvocationTargetException handler
		// in performFinish.
		try {
			saveRunnable.run(monitor);
		} catch (Exception e) {
			throw new RuntimeException("Failed to save file '"
					+ file.getName() + "'", e);
		}
		monitor.worked(1);

		if (openModel) {
			monitor.subTask("Opening model '" + file.getName() + "'...");
			monitor.worked(1);
			try {
				// give it some time before opening it
				Thread.sleep(300);
			} catch (InterruptedException e) {
				// do nothing
			}
			try {
				// syncExec runs the editor opening on the UI thread and blocks this worker until
				// it is done.
				getShell().getDisplay().syncExec(() -> {
                    IWorkbenchPage page = PlatformUI.getWorkbench()
                            .getActiveWorkbenchWindow().getActivePage();
                    try {
                        IDE.openEditor(page, file,
                                "com.syvilia.bridges.ea.uml.ui.editor.EAUMLEditorID");
                    } catch (PartInitException e) {
                        throw new RuntimeException(e);
                    }
                });
			} catch (Exception e) {
				throw new RuntimeException("Failed to open file '"
						+ file.getName() + "'", e);
			}
		}

		monitor.done();
		return true;
	}

	private IRunnableWithProgress saveEapShortcutFile(final IFile file) {
		final EAConnectionString connectionString = page
				.createConnectionString();
		final boolean encrypted = page.isEncryptConnectionString();
		// The lambda captures only plain values, so it can run in the forked thread.
		return monitor -> PropertiesHelper.saveToFile(file, connectionString, encrypted, monitor);
    }

}
