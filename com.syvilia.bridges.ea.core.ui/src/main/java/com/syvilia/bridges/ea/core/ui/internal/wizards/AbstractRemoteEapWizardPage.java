/*
 * Builds the page of a wizard that gathers where to put a .eap shortcut file and how to reach a
 * remote database. It checks the location as the user types and keeps a read-only preview of the
 * connection string. createControl makes the widgets, fills the container from the workbench
 * selection, runs both change handlers once and then hands the composite to the wizard. Subclasses
 * supply the default server and database, the database type and the driver for the connection
 * test. AbstractRemoteEapWizard reads the results through the public getters and
 * createConnectionString when Finish is pressed.
 */
package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.jdbc.ITestableDBDriver;
import com.syvilia.bridges.ea.core.internal.jdbc.ITestableDBDriver.ConnectionUrl;
import com.syvilia.bridges.ea.core.ui.internal.EABridgeUIActivator;
import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

abstract public class AbstractRemoteEapWizardPage extends WizardPage {

	/**
	 * The container and file name fields are read by getContainerName and getFileName and checked
	 * by fileChanged; initialize or the Browse dialog can also fill the container field.
	 */
	protected Text containerText;
	protected Text fileText;
	protected Text serverText;
	protected Text databaseText;
	protected Text loginText;
	protected Text pwdText;
	protected Text connectionStringText;
	protected Button encryptConnectionStringCheckbox;
	protected Button openModelCheckBox;
	/**
	 * May be null; initialize only uses it to preset the container field.
	 */
	protected final IStructuredSelection selection;

	/**
	 * Shared by the container and file name fields, so editing either one runs the whole check in
	 * fileChanged again.
	 */
	protected final ModifyListener fileModifiedListener = e -> fileChanged(e);
	/**
	 * Attached to the four connection fields in createDatabaseControls; each edit rebuilds the
	 * preview string.
	 */
	protected final ModifyListener connectionModifyListener = e -> connectionChanged(e);

	/**
	 * Both defaults are written into their fields before the listener is added, so setting them
	 * does not fire connectionChanged.
	 */
	abstract protected String getDefaultDatabase();

	abstract protected String getDefaultServer();

	/**
	 * Passed to the EAConnectionString built in createConnectionString together with the four
	 * field values.
	 */
	abstract protected EADatabaseType getDBType();

	/**
	 * Called on the worker thread of the connection test, once for each test.
	 */
	abstract protected ITestableDBDriver getDriver();

	/**
	 * Constructor
	 */
	public AbstractRemoteEapWizardPage(IStructuredSelection selection,
			String pageName, String title, String description) {
		super(pageName);
		setTitle(title);
		setDescription(description);
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 9;
		container.setLayout(layout);

		Group fileGroup = new Group(container, SWT.NONE);
		fileGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 3;
		layout2.verticalSpacing = 9;
		fileGroup.setLayout(layout2);
		fileGroup.setText("Location for eap-shortgut file");

		Label label = new Label(fileGroup, SWT.NULL);
		label.setText("&Container:");

		containerText = new Text(fileGroup, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		containerText.setLayoutData(gd);
		containerText.addModifyListener(fileModifiedListener);

		Button button = new Button(fileGroup, SWT.PUSH);
		button.setText("&Browse...");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});

		label = new Label(fileGroup, SWT.NULL);
		label.setText("File &name:");

		fileText = new Text(fileGroup, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fileText.setLayoutData(gd);
		fileText.addModifyListener(fileModifiedListener);

		Group connectionGroup = new Group(container, SWT.NONE);
		connectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false));
		GridLayout layout21 = new GridLayout();
		layout21.numColumns = 2;
		layout21.verticalSpacing = 9;
		connectionGroup.setLayout(layout21);
		connectionGroup.setText("MSSQL Database Connection Configuration");

		// Fills the two-column group with label and text pairs for server, database, login and
		// password, before the preview row is added below them.
		createDatabaseControls(connectionGroup);

		label = new Label(connectionGroup, SWT.NULL);
		label.setText("EA Connection String:");

		connectionStringText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		connectionStringText.setLayoutData(gd);

		label = new Label(connectionGroup, SWT.NULL);
		label.setText("Encrypt Connection String:");

		encryptConnectionStringCheckbox = new Button(connectionGroup, SWT.CHECK);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		encryptConnectionStringCheckbox.setLayoutData(gd);

		Composite buttons = new Composite(connectionGroup, SWT.NONE);
		// Spans both columns of the connection group so the test button gets a row of its own.
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false, 2, 1));
		GridLayout layout3 = new GridLayout(3, false);
		buttons.setLayout(layout3);

		// just to have some space between the check box and the test connection button
		GridData dummyLayoutData = new GridData(SWT.LEFT, SWT.BEGINNING, true, false);
		// The filler grabs the free horizontal space, which pushes the test button to the right
		// edge.
		dummyLayoutData.heightHint = 1;
		Composite dummy = new Composite(buttons, SWT.NONE);
		dummy.setLayoutData(dummyLayoutData);

		Button testButton = new Button(buttons, SWT.PUSH);
		testButton.setText("Test connection");
		testButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleConnectionTest();
			}
		});
		testButton.setLayoutData(new GridData(SWT.RIGHT, SWT.END, false, false));

		openModelCheckBox = new Button(container, SWT.CHECK);
		openModelCheckBox.setText("Open file in editor");
		// Checked by default, so the wizard opens the saved file unless the user clears this box.
		openModelCheckBox.setSelection(true);
		openModelCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		// Order matters here. initialize may set the container text, which already fires
		// fileChanged. The explicit calls then set the first error message and fill the preview,
		// even when no selection was used, before setControl.
		initialize();
		fileChanged(null);
		connectionChanged(null);
		setControl(container);
	}

	public void createDatabaseControls(Group connectionGroup) {
		Label label = new Label(connectionGroup, SWT.NULL);
		label.setText("&Server location:");

		serverText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		serverText.setLayoutData(gd);
		serverText.setText(getDefaultServer());
		serverText.addModifyListener(connectionModifyListener);

		label = new Label(connectionGroup, SWT.NULL);
		label.setText("&Database:");

		databaseText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		databaseText.setLayoutData(gd);
		databaseText.setText(getDefaultDatabase());
		databaseText.addModifyListener(connectionModifyListener);

		label = new Label(connectionGroup, SWT.NULL);
		label.setText("&Login:");

		loginText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		loginText.setLayoutData(gd);
		loginText.addModifyListener(connectionModifyListener);

		label = new Label(connectionGroup, SWT.NULL);
		label.setText("&Password:");

		pwdText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		pwdText.setLayoutData(gd);
		pwdText.addModifyListener(connectionModifyListener);
	}

	/**
	 * Tests if the current workbench selection is a suitable container to use.
	 */

	protected void initialize() {
		// Example: selecting the file /proj/models/a.txt sets the container to /proj/models, and
		// selecting the folder /proj/models uses that folder directly. An element that is neither
		// a resource nor adapts to one leaves the field empty.
		if (selection != null && !selection.isEmpty()) {
			Object obj = selection.getFirstElement();
			if (obj instanceof IAdaptable) {
				Object resource = ((IAdaptable) obj).getAdapter(IResource.class);
				if (resource instanceof IResource) {
					obj = resource;
				}
			}
			if (obj instanceof IResource) {
				IContainer container;
				if (obj instanceof IContainer) {
					container = (IContainer) obj;
				} else {
					container = ((IResource) obj).getParent();
				}
				containerText.setText(container.getFullPath().toString());
			}
		}
	}

	private void handleConnectionTest() {
		// Widget values are read here on the UI thread because the runnable below runs in a forked
		// thread where SWT widgets cannot be touched.
		final String server = getServerText();
		final String database = databaseText.getText();
		final String login = loginText.getText();
		final String pwd = pwdText.getText();
		// A one-element array lets the lambda pass the failure message back to this method after
		// run returns.
		final String[] error = new String[1];
		try {
			// Forked and not cancelable, so the dialog stays modal until the test ends.
			getContainer().run(true, false, monitor -> {
			    monitor.beginTask("Testing database connection...", 2);
				monitor.worked(1);

				final ITestableDBDriver driver = getDriver();
				final ConnectionUrl url = driver.buildConnectionUrl(login, pwd, server, database, null, null);

				try {
					// A failed test is logged at INFO level and its message is recorded. The user
					// sees it in the error dialog below rather than as an exception.
					driver.testConnection(url.url, null, null, null, message -> { });
				} catch (Exception e) {
					EABridgeUIActivator.log(
							"Connection test failed for: " + url.url, IStatus.INFO, e, false, EABridgeActivator.DEBUG_MODE);
					error[0] = e.getMessage();
				}

				monitor.done();
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(),
					"Connection test failed...",
					e.getCause().getMessage());
			return;
		} catch (InterruptedException e) {
			// ignore
		}

		if (error[0] == null) {
			MessageDialog.openInformation(
					getShell(),
					"Connection successfully tested",
					"The connection test was successful.");
		} else {
			MessageDialog.openError(
					getShell(),
					"Connection not successful",
					"The connection could not be established:\n" + error[0]);
		}
	}

	/**
	 * Returns the server location field text. May be overwritten by sub-classes
	 */
	protected String getServerText() {
		// Used by both the connection test and createConnectionString, so an override changes the
		// tested server and the saved one alike.
		return serverText.getText();
	}

	/**
	 * Uses the standard container selection dialog to choose the new value for
	 * the container field.
	 */

	private void handleBrowse() {
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(
				getShell(), ResourcesPlugin.getWorkspace().getRoot(), false,
				"Select new file container");
		// New container names are not allowed, so only existing containers can be picked. The
		// single result is a workspace path such as /proj/models.
		if (dialog.open() == ContainerSelectionDialog.OK) {
			Object[] result = dialog.getResult();
			if (result.length == 1) {
				containerText.setText(((Path) result[0]).toString());
			}
		}
	}

	/**
	 * Validates the container and file name fields.
	 */

	private void fileChanged(ModifyEvent e) {

		// Checks run in order and stop at the first failure. That failure becomes the page error
		// message and keeps Finish disabled.
		IResource container = ResourcesPlugin.getWorkspace().getRoot()
				.findMember(new Path(getContainerName()));
		String fileName = getFileName();

		if (getContainerName().length() == 0) {
			updateStatus("File container must be specified");
			return;
		}
		// The bit mask rejects files and the workspace root, so only projects and folders count as
		// containers.
		if (container == null || (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			updateStatus("File container must exist");
			return;
		}
		// Catches closed projects, which exist but are not accessible.
		if (!container.isAccessible()) {
			updateStatus("Project must be writable");
			return;
		}
		if (fileName.length() == 0) {
			updateStatus("File name must be specified");
			return;
		}
		// Backslashes are turned into slashes first, so both sub/model.eap and sub\model.eap are
		// rejected because the name holds a folder part.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name is invalid");
			return;
		}
		// The check ignores case and requires a ".eap" suffix, so "model.EAP" is
		// accepted.
		if (!fileName.toLowerCase().endsWith(".eap")) {
			updateStatus("File extension must be \"eap\"");
			return;
		}

		if (fileName.trim().length() <= "eap".length()) {
			updateStatus("File name is invalid");
			return;
		}

		// we assume that the container resource exists at this point
		IResource member = ((IContainer) container).findMember(fileName);
		// An existing member with the same name blocks Finish.
		if (member != null && member.exists()) {
			updateStatus("File does already exist");
			return;
		}
		updateStatus(null);
	}

	/**
	 * A null message clears the error and marks the page complete. Any other text is shown and
	 * marks the page incomplete.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	private void connectionChanged(ModifyEvent e) {
		if (connectionStringText == null || fileText == null) {
			// the modify listeners may fire before all widgets are created
			return;
		}

		EAConnectionString eaConnectionString = createConnectionString();
		connectionStringText.setText(eaConnectionString
				.getConnectionString());
	}

	/**
	 * Builds a new object from the current field values on each call. The wizard calls it at
	 * Finish to get what it saves, so later edits don't change an object already returned.
	 */
	public EAConnectionString createConnectionString() {
		final String server = getServerText();
		final String database = databaseText.getText();
		final String login = loginText.getText();
		final String pwd = pwdText.getText();
		EADatabaseType dbType = getDBType();
		return new EAConnectionString(server, login, pwd, database, dbType);
	}

	/**
	 * Returned as typed, not trimmed. The wizard resolves it against the workspace root again at
	 * Finish.
	 */
	public String getContainerName() {
		return containerText.getText();
	}

	public String getFileName() {
		return fileText.getText();
	}

	/**
	 * Read by the wizard with the connection string when it saves the file.
	 */
	public boolean isEncryptConnectionString() {
		return encryptConnectionStringCheckbox.getSelection();
	}

	/**
	 * Read by the wizard to decide whether to open the saved file in the editor.
	 */
	public boolean isOpenModel() {
		return openModelCheckBox.getSelection();
	}

}
