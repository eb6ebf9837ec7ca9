/*
 * Collects where a new MariaDB configuration file goes and the connection settings it will hold,
 * and marks the page complete only when the location passes validation. The constructor picks the
 * driver from the registered "mariadb" driver list. createControl builds the widgets, prefills
 * them from the workbench selection and validates once. Edits to the location fields rerun
 * dialogChanged, edits to connection fields rebuild a read-only URL preview through the driver,
 * and the test button runs the driver's connection test in the wizard's progress dialog.
 */
package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.jdbc.ITestableDBDriver;
import com.syvilia.bridges.ea.core.internal.jdbc.MariaDBAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.template.MariaDBConfigurationConstants;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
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

public class NewMariaDBEapFileWizardPage extends WizardPage implements
		MariaDBConfigurationConstants {

	private Text containerText;
	private Text fileText;

	private Text serverText;
	private Text databaseText;
	private Text loginText;
	private Text pwdText;
	private Text connectionUrlAddonText;
	private Text connectionUrlText;

	private Button openModelCheckBox;

	/**
	 * Set by loadDrivers and left null when no registered entry names the MariaDB driver; the
	 * preview listener reports that case as a missing driver.
	 */
	private ITestableDBDriver driver;

	private final IStructuredSelection selection;

	/**
	 * Shared by every connection field, so the preview is rebuilt from all five fields whichever
	 * one changed; it does nothing while the preview field has not been created yet.
	 */
	private final ModifyListener connectionModifyListener = e -> {
		if (connectionUrlText == null)
			return;
		if (driver != null) {
			try {
				String server = serverText.getText();
				String database = databaseText.getText();
				String login = loginText.getText();
				String pwd = pwdText.getText();
				String connectionUrlAddon = connectionUrlAddonText.getText();
				// The argument order is login, password, server, database; an empty server or
				// database makes the driver throw.
				String url = driver.buildConnectionUrl(login, pwd, server, database, connectionUrlAddon, null).url;
				connectionUrlText.setText(url == null ? "<invalid parameters>" : url);
				setErrorMessage(null);
			} catch (Exception ex) {
				// Any exception from the driver, including the missing server or database check,
				// puts its message in the page's error line.
				connectionUrlText.setText("<invalid database driver>");
				setErrorMessage(ex.getMessage());
			}
		} else {
			connectionUrlText.setText("<invalid database driver>");
			setErrorMessage("Database driver not found, please contact support.");
		}
	};

	/**
	 * Constructor for NewMariaDBEapFileWizardPage.
	 *
	 * @param selection
	 */
	public NewMariaDBEapFileWizardPage(IStructuredSelection selection) {
		super("mariadbWizardPage");
		setTitle("New MariaDB Configuration File for EA Model");
		setDescription(
				"Create a new sample MariaDB configuration file for an EA model (model for the Enterprise Architect).");
		this.selection = selection;
		// Runs in the constructor so the driver is known before createControl attaches the preview
		// listener.
		loadDrivers();
	}

	private void loadDrivers() {
		// The "mariadb" entry is one string holding several driver descriptions separated by
		// ":::".
		String[] drivers = ((String) EAResourceImpl.getDatabaseDrivers().get("mariadb")).split(":::");
		for (String driver : drivers) {
			// Matching is by substring; each match creates a new MariaDBAccess, so with several
			// matches the last is kept, and entries that don't match only print a stack trace
			// without failing.
			if (driver.contains(MariaDBAccess.DRIVER_NAME)) {
				this.driver = new MariaDBAccess();
			} else {
				new UnsupportedOperationException("Please add wizard support for MariaDB database driver: " + driver)
						.printStackTrace();
			}
		}
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// The location group has three columns (label, field, Browse button) and the connection
		// group two (label, field); all modify listeners are attached before initialize runs, so
		// its prefilled values already trigger validation.
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout containerLayout = new GridLayout();
		container.setLayout(containerLayout);
		containerLayout.verticalSpacing = 9;

		Group fileGroup = new Group(container, SWT.NONE);
		fileGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout fileGroupLayout = new GridLayout();
		fileGroupLayout.numColumns = 3;
		fileGroupLayout.verticalSpacing = 9;

		fileGroup.setLayout(fileGroupLayout);
		fileGroup.setText("Location for MariaDB Configuration File");

		Label label = new Label(fileGroup, SWT.NULL);
		label.setText("&Container:");

		containerText = new Text(fileGroup, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		containerText.setLayoutData(gd);
		containerText.addModifyListener(e -> dialogChanged());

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
		fileText.addModifyListener(e -> dialogChanged());

		Group connectionGroup = new Group(container, SWT.NONE);
		connectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout connectionGroupLayout = new GridLayout();
		connectionGroupLayout.numColumns = 2;
		connectionGroupLayout.verticalSpacing = 9;
		connectionGroup.setLayout(connectionGroupLayout);
		connectionGroup.setText("MariaDB Database Connection Configuration");

		Label dbLabel = new Label(connectionGroup, SWT.NULL);
		dbLabel.setText("&Server location:");
		serverText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		GridData gdcg = new GridData(GridData.FILL_HORIZONTAL);
		serverText.setLayoutData(gdcg);
		// Defaults are set before the listener is attached, so they don't rebuild the preview.
		serverText.setText("localhost:3306");
		serverText.addModifyListener(connectionModifyListener);

		dbLabel = new Label(connectionGroup, SWT.NULL);
		dbLabel.setText("&Database:");
		databaseText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gdcg = new GridData(GridData.FILL_HORIZONTAL);
		databaseText.setLayoutData(gdcg);
		databaseText.setText("ea");
		databaseText.addModifyListener(connectionModifyListener);

		dbLabel = new Label(connectionGroup, SWT.NULL);
		dbLabel.setText("&Login:");
		loginText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gdcg = new GridData(GridData.FILL_HORIZONTAL);
		loginText.setLayoutData(gdcg);
		loginText.addModifyListener(connectionModifyListener);

		dbLabel = new Label(connectionGroup, SWT.NULL);
		dbLabel.setText("&Password:");
		pwdText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gdcg = new GridData(GridData.FILL_HORIZONTAL);
		pwdText.setLayoutData(gdcg);
		pwdText.addModifyListener(connectionModifyListener);

		dbLabel = new Label(connectionGroup, SWT.NULL);
		dbLabel.setText("&Connection URL add-on:");
		connectionUrlAddonText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gdcg = new GridData(GridData.FILL_HORIZONTAL);
		connectionUrlAddonText.setLayoutData(gdcg);
		connectionUrlAddonText.addModifyListener(connectionModifyListener);

		dbLabel = new Label(connectionGroup, SWT.NULL);
		dbLabel.setText("Connection URL:");
		connectionUrlText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		gdcg = new GridData(GridData.FILL_HORIZONTAL);
		connectionUrlText.setLayoutData(gdcg);

		Composite buttons = new Composite(connectionGroup, SWT.NONE);
		// Spans both columns of the connection group so the test button row sits below all labels
		// and fields.
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false, 2, 1));
		GridLayout buttonsLayout = new GridLayout(2, false);
		buttons.setLayout(buttonsLayout);
		// invisible filler that pushes the test button to the right
		GridData layoutData = new GridData(SWT.LEFT, SWT.BEGINNING, true, false);
		layoutData.heightHint = 1;
		new Composite(buttons, SWT.NONE).setLayoutData(layoutData);
		Button testButton = new Button(buttons, SWT.PUSH);
		testButton.setText("Test connection URL");
		testButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleConnectionTest();
			}
		});
		testButton.setLayoutData(new GridData(SWT.RIGHT, SWT.END, false, false));

		Label infoLabel = new Label(connectionGroup, SWT.NONE);
		infoLabel.setText("Please note that the EA database schema must have already been applied to the database.");
		infoLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, true, false, 2, 1));

		openModelCheckBox = new Button(container, SWT.CHECK);
		openModelCheckBox.setText("Open file in editor");
		// The wizard reads this through isOpenModel to decide whether to open the new file in an
		// editor.
		openModelCheckBox.setSelection(true);
		openModelCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		// initialize needs the text fields created above, and dialogChanged then sets the
		// page-complete state from the prefilled values before the control is handed over.
		initialize();
		dialogChanged();
		setControl(container);
	}

	/**
	 * Tests if the current workbench selection is a suitable container to use.
	 */

	private void initialize() {
		// Only the first selected element counts; one that adapts to a resource is replaced by
		// that resource.
		if (selection != null && !selection.isEmpty()) {
			Object obj = selection.getFirstElement();
			if (obj instanceof IAdaptable) {
				Object resource = ((IAdaptable) obj).getAdapter(IResource.class);
				if (resource instanceof IResource)
					obj = resource;
			}
			if (obj instanceof IResource) {
				IContainer container;
				// A selected file contributes its parent folder or project.
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				containerText.setText(container.getFullPath().toString());
			}
		}
		// Set with or without a selection; the attached listener makes this run dialogChanged.
		fileText.setText("sample.mariadb.eap");
	}

	private void handleConnectionTest() {
		// Values are read here on the UI thread because the runnable below runs on a forked worker
		// thread, where SWT widgets must not be touched.
		String server = serverText.getText();
		String database = databaseText.getText();
		String login = loginText.getText();
		String pwd = pwdText.getText();
		String connectionUrlAddon = connectionUrlAddonText.getText();
		// Lets the lambda hand back testConnection's result: null on success, an error text
		// otherwise.
		String[] error = new String[1];
		try {
			// Forked and not cancelable; run returns only after the test finishes, showing
			// progress in the wizard dialog.
			getContainer().run(true, false, monitor -> {
                monitor.beginTask("Testing database connection...", 2);
                monitor.worked(1);
                error[0] = driver.testConnection(server, database, login, pwd, connectionUrlAddon);
                monitor.done();
            });
		} catch (InvocationTargetException ex) {
			// An exception from testConnection arrives wrapped; its cause's message is shown and
			// the dialogs below are skipped.
			MessageDialog.openError(getShell(), "Connection test failed...", ex.getCause().getMessage());
			return;
		} catch (InterruptedException ignored) {
		}
		if (error[0] == null)
			MessageDialog.openInformation(getShell(), "Connection successfully tested",
					"The connection test was successful.");
		else
			MessageDialog.openError(getShell(), "Connection not successful",
					"The connection could not be established:\n" + error[0]);
	}

	/**
	 * Uses the standard container selection dialog to choose the new value for
	 * the container field.
	 */

	private void handleBrowse() {
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace()
				.getRoot(), false, "Select new file container");
		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			// Multiple selection is off, so one path is expected; any other count leaves the field
			// unchanged.
			if (result.length == 1) {
				containerText.setText(((Path) result[0]).toString());
			}
		}
	}

	/**
	 * Ensures that both text fields are set.
	 */

	private void dialogChanged() {
		// Checks stop at the first failure, whose message becomes the page error; only when all
		// pass is the page marked complete.
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource container = root.findMember(new Path(getContainerName()));
		String fileName = getFileName();

		if (getContainerName().length() == 0) {
			updateStatus("File container must be specified");
			return;
		}
		// The bitmask admits only projects and folders, so a file path or the workspace root
		// itself is rejected.
		if (container == null || (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			updateStatus("File container must exist");
			return;
		}
		// isAccessible is false, for example, for a closed project.
		if (!container.isAccessible()) {
			updateStatus("Project must be writable");
			return;
		}
		if (fileName.length() == 0) {
			updateStatus("File name must be specified");
			return;
		}
		// Both separator kinds count; one at index 1 or later, as in "sub/x.eap" or "sub\x.eap",
		// rejects the name.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name is invalid");
			return;
		}
		// Case-insensitive suffix check with the dot, so "x.EAP" passes and "xeap" does not.
		if (!fileName.toLowerCase().endsWith(".eap")) {
			updateStatus("File extension must be \"eap\"");
			return;
		}
		if (fileName.trim().length() <= "eap".length()) {
			updateStatus("File name is invalid");
			return;
		}
		// Looks the name up inside the chosen container so an existing file of that name is
		// refused.
		IResource member = ((IContainer) container).findMember(fileName);
		if (member != null && member.exists()) {
			updateStatus("File does already exist");
			return;
		}
		updateStatus(null);

	}

	/**
	 * A null message clears the error and marks the page complete, which lets the wizard enable
	 * Finish; any other message shows it and marks the page incomplete.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	/**
	 * The getters return raw, untrimmed widget text, and the wizard reads them on the UI thread
	 * before starting its background work.
	 */
	public String getContainerName() {
		return containerText.getText();
	}

	public String getFileName() {
		return fileText.getText();
	}

	public String getServer() {
		return serverText.getText();
	}

	public String getDatabase() {
		return databaseText.getText();
	}

	public String getLogin() {
		return loginText.getText();
	}

	public String getPwd() {
		return pwdText.getText();
	}

	public String getConnectionUrlAddon() {
		return connectionUrlAddonText.getText();
	}

	public boolean isOpenModel() {
		return openModelCheckBox.getSelection();
	}
}
