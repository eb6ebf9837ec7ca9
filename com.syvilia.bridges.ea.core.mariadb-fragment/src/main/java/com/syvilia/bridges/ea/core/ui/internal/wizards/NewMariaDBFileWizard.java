/*
 * Hosts the MariaDB page as a workbench new-file wizard and, on Finish, writes the page's settings
 * as a properties file into the chosen container. The workbench calls init with the selection
 * before addPages passes it to the page for prefilling. performFinish resolves the target file and
 * snapshots all page values on the UI thread. It then runs the save in a forked, non-cancelable
 * progress operation and, if requested, opens the new file in an editor back on the UI thread.
 */
package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.jdbc.DatabaseHelper;
import com.syvilia.bridges.ea.core.internal.jdbc.template.MariaDBConfigurationFileTemplate;
import com.syvilia.bridges.ea.core.internal.utils.PropertiesHelper;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/*-
 * Its role is to create a new MariaDB configuration file
 * resource in the provided container. If the container resource
 * (a folder or a project) is selected in the workspace 
 * when the wizard is opened, it will accept it as the target
 * container. The wizard creates one file with the extension
 * "eap".
 */

public class NewMariaDBFileWizard extends Wizard implements INewWizard, MariaDBConfigurationFileTemplate {

	private static final String FRAGMENT_ID = "com.syvilia.bridges.ea.core.mariadb-fragment";
	/**
	 * Resolved at class initialization, so the fragment bundle must be installed under
	 * FRAGMENT_ID.
	 */
	private static final URL WIZARD_URL = Platform.getBundle(FRAGMENT_ID).getEntry("icons/Syvilia-Bridges-Marke-64.png");
	private static final ImageDescriptor IMAGE_DESCRIPTOR = ImageDescriptor.createFromURL(WIZARD_URL);
	private static final String WINDOW_TITLE = "New MariaDB Configuration for EA Model";
	private NewMariaDBEapFileWizardPage page;
	private IStructuredSelection selection;

	/**
	 * Constructor for NewMariaDBFileWizard.
	 */
	public NewMariaDBFileWizard() {
		super();
		setWindowTitle(WINDOW_TITLE);
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(IMAGE_DESCRIPTOR);
	}

	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		// Uses the selection stored by init; a null selection just leaves the container field
		// empty.
		page = new NewMariaDBEapFileWizardPage(getInitialSelection());
		addPage(page);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	protected IStructuredSelection getInitialSelection() {
		return selection;
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	public boolean performFinish() {
		IFile file = getFile();
		if(file == null){
			return false;
		}

		// Built here, not in the worker, because building the map reads the page's widgets, which
		// is only allowed on the UI thread; the check box is read for the same reason.
		IRunnableWithProgress saveRunnable = savePropertiesToFile(file);
		boolean openModel = page.isOpenModel();
		// Carries doFinish's result out of the lambda; it is set whenever run returns normally.
		Boolean[] result = new Boolean[1];
		IRunnableWithProgress op = monitor -> {
            try {
                result[0] = doFinish(file, saveRunnable, openModel, monitor);
            } catch (CoreException e) {
                // Wrapped so the CoreException can leave the runnable and be unwrapped below into
                // an error dialog.
                throw new InvocationTargetException(e);
            }
        };
		try {
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "Error", realException.getMessage());
			return false;
		}
		// False keeps the wizard open, for example after doFinish has reported a failed save.
		return result[0];
	}

	private IFile getFile() {
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		// Also rejects a path that names a file, since only a container can hold the new file.
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			MessageDialog.openError(getShell(), "Could not find parent", "Container '" + containerName + "' does not exist.");
			return null;
		}
		IContainer container = (IContainer) resource;
		// Returns a handle only; the file itself is created when the properties are saved.
		return container.getFile(new Path(fileName));
	}

	/**
	 * Saves the configuration file and optionally opens it in an editor.
	 */
	private boolean doFinish(IFile file, IRunnableWithProgress saveRunnable, boolean openModel, IProgressMonitor monitor) throws CoreException {
		// create a sample file
		monitor.beginTask("Creating file: " + file.getName(), 2);

		try {
			// Save errors are handled here instead of propagating, so they show their own dialog
			// and make doFinish return false.
			saveRunnable.run(monitor);
		} catch (Exception e) {
			e.printStackTrace();
			// runs in a forked thread, so the dialog must be opened on the UI thread
			getShell().getDisplay().syncExec(() -> MessageDialog.openError(getShell(), "Saving file failed",
					"An exception occurred while saving file: " + file.getName() + "\n" + e.getMessage()));
			return false;
		}
		monitor.worked(1);
		if (openModel) {
			monitor.setTaskName("Opening file...");
			// Opens the editor asynchronously on the UI thread, so the progress operation doesn't
			// wait for it.
			getShell().getDisplay().asyncExec(() -> {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                try {
                    IDE.openEditor(page, file, true);
                } catch (PartInitException e) {
                }
            });
		}
		monitor.done();
		return true;
	}

	private IRunnableWithProgress savePropertiesToFile(IFile file) {
		final Map<String, String> map = buildProperties();
		return monitor -> {
            try {
                PropertiesHelper.saveToFile(file, map, monitor);
            } catch (Exception e) {
                throw new InvocationTargetException(e, e.getMessage());
            }
        };
	}

	private Map<String, String> buildProperties() {
		// Insertion order is kept, so PropertiesHelper receives the entries in the order put
		// below.
		Map<String, String> map = new LinkedHashMap<>();
		// The header comment text is the key and the creation date its value; how the pair is
		// written is up to PropertiesHelper.
		map.put("# Configuration file for MariaDB database\n" +
				"# Tipp: use the 'New EA MariaDB Configuration' wizard to test your connection configuration.\n#\n" +
				"# Created by MariaDB Configuration for EA Model Wizard.\n# Creation date",
				new Date() + "\n");
		map.put("server"			, page.getServer());
		map.put("database"			, page.getDatabase());
		map.put("login"				, page.getLogin());
		// Stored encoded; MariaDBAccess.buildConnectionUrl decodes it with DatabaseHelper.dec when
		// building the URL.
		map.put("password"			, DatabaseHelper.enc(page.getPwd()));
		map.put("driver"			, EAConnectionString.EADatabaseType.MYSQL.name());
		map.put("connectionURLAddon", page.getConnectionUrlAddon());
		return map;
	}
}
