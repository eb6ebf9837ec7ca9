package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.jdbc.DatabaseHelper;
import com.syvilia.bridges.ea.core.internal.jdbc.template.MssqlConfigurationFileTemplate;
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

/**
 * 
 * The wizard for creating a new EA model file ending on ".eap" or the
 * connection config file ending on ".mssql.eap".
 * 
 */
@SuppressWarnings("restriction")
public class NewMssqlFileWizard extends Wizard implements INewWizard, MssqlConfigurationFileTemplate {

	private static final String FRAGMENT_ID = "com.syvilia.bridges.ea.core.mssql-fragment";
	/**
	 * a URL for the wizard icon
	 */
	private static final URL WIZARD_URL = Platform.getBundle(FRAGMENT_ID).getEntry("icons/Syvilia-Bridges-Marke-64.png");

	private static final ImageDescriptor IMAGE_DESCRIPTOR = ImageDescriptor.createFromURL(WIZARD_URL);
	private static final String WINDOW_TITLE = "New MSSQL Configuration for EA Model";

	private NewMssqlEapFileWizardPage page;
	private IStructuredSelection selection;

	/**
	 * Constructor for {@link NewMssqlFileWizard}.
	 */
	public NewMssqlFileWizard() {
		super();
		setWindowTitle(WINDOW_TITLE);
		// Needed because performFinish runs its work through getContainer().run with a progress
		// monitor.
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(IMAGE_DESCRIPTOR);
	}

	/**
	 * Adding the page to the wizard.
	 */

	@Override
	public void addPages() {
		page = new NewMssqlEapFileWizardPage(getInitialSelection());
		addPage(page);
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	@Override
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
	@Override
	public boolean performFinish() {
		final IFile file = getFile();
		if (file == null) {
			return false;
		}

		// Built here on the UI thread because it reads the page widgets. The forked runnable below
		// only uses the captured values.
		final IRunnableWithProgress saveRunnable = savePropertiesToFile(file);
		// A one-element array carries doFinish's result out of the lambda. CoreException is
		// wrapped because the runnable may only throw InvocationTargetException.
		final Boolean[] result = new Boolean[1];

		IRunnableWithProgress op = monitor -> {
			try {
				result[0] = doFinish(file, saveRunnable, monitor);
			} catch (CoreException e) {
				throw new InvocationTargetException(e);
			}
		};
		try {
			// Forked and not cancelable. Failures surface as InvocationTargetException, and their
			// message is shown to the user.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "Error", realException.getMessage());
			return false;
		}

		return result[0];
	}

	/**
	 * Returns {@link IFile} for the provided search path.
	 */

	private IFile getFile() {
		String containerName = page.getContainerName();
		String fileName = page.getFileName();

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		if (resource != null && resource.exists() && resource instanceof IContainer) {
			IContainer container = (IContainer) resource;
			// The file name is resolved relative to the chosen container. Creating the handle does
			// not create the file.
			return container.getFile(new Path(fileName));
		} else {
			MessageDialog.openError(getShell(), "Could not find parent", "Container '" + containerName + "' does not exist.");
			return null;
		}

	}

	/**
	 * The worker method. It saves the file and opens it in the default editor.
	 */

	private boolean doFinish(IFile file, IRunnableWithProgress saveRunnable, IProgressMonitor monitor) throws CoreException {
		// Two units of work: saving the file, then opening it.
		monitor.beginTask("Creating file: " + file.getName(), 2);

		try {
			saveRunnable.run(monitor);
		} catch (Exception e) {
			e.printStackTrace();
			// runs in a forked thread, so the dialog must be opened on the UI thread
			getShell().getDisplay().syncExec(() -> MessageDialog.openError(getShell(), "Saving file failed",
					"An exception occurred while saving file: " + file.getName() + "\n" + e.getMessage()));
			return false;
		}

		monitor.worked(1);
		monitor.setTaskName("Opening file...");
		// The editor is opened asynchronously on the UI thread after this worker returns. A
		// failure to open it is ignored, and the file stays saved.
		getShell().getDisplay().asyncExec(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			try {
				IDE.openEditor(page, file, true);
			} catch (PartInitException e) {
			}
		});
		monitor.done();
		return true;
	}

	private IRunnableWithProgress savePropertiesToFile(IFile file) {
		if (page.isShortcutFileSelected()) {
			EAConnectionString connectionString = buildConnectionString();
			// The shortcut format stores only the EA connection string, so driver and URL add-on
			// are not written.
			return monitor -> PropertiesHelper.saveToFile(file, connectionString, monitor);
		} else {
			Map<String, String> properties = buildProperties();
			return monitor -> {
				try {
					PropertiesHelper.saveToFile(file, properties, monitor);
				} catch (Exception e) {
					// Checked exceptions from saving are wrapped to fit IRunnableWithProgress, and
					// doFinish's catch reports them.
					throw new InvocationTargetException(e, e.getMessage());
				}
			};
		}
	}

	private Map<String, String> buildProperties() {
		final Map<String, String> map = new LinkedHashMap<>();
		// The first entry uses the header comment block as its key and the creation date as its
		// value. LinkedHashMap keeps it first and the remaining keys in this order.
		map.put("# Configuration file for MSSQL database\n"
				+ "# Please note:\n"
				+ "#  - option 'driver' is optional; if no driver is specified, the default driver from the preferences will be used.\n"
				+ "#  - if the windows login creadentials should be used, leave login and password empty"
				+ " and make sure the authentication DLLs are located in your path.\n"
				+ "# Tipp: use the 'New EA MSSQL Configuration' wizard to test your connection configuration.\n"
				+ "#\n"
				+ "# Created by MSSQL Configuration for EA Model Wizard.\n"
				+ "# Creation date", new Date() + "\n");
		map.put("server", page.getServer());
		map.put("database", page.getDatabase());
		map.put("login", page.getLogin());
		// The password is stored as returned by DatabaseHelper.enc, not as typed.
		map.put("password", DatabaseHelper.enc(page.getPwd()));
		// The driver is stored as its combo label, the same text used as a key when drivers are
		// loaded.
		map.put("driver", page.getDriver());
		map.put("connectionURLAddon", page.getConnectionUrlAddon());
		return map;
	}

	/**
	 * Builds the string representation for the connection info string that is
	 * used by the EA
	 * 
	 * @return the connection info string
	 */
	private EAConnectionString buildConnectionString() {
		// change port delimiter from ':' to ','
		String serverAndPort = page.getServer().replace(':', ',');
		// Every ':' is replaced, so "localhost:1433" becomes "localhost,1433".
		return new EAConnectionString(serverAndPort, page.getLogin(), page.getPwd(), page.getDatabase(),
				EAConnectionString.EADatabaseType.MSSQL);
	}
}
