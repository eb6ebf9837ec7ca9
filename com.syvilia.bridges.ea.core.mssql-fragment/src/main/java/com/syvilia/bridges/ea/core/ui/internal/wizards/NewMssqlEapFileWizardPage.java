/*
 * Collects a workspace container, a file name, a file format and MSSQL connection parameters for
 * the new-file wizard, and keeps two read-only preview fields (driver connection URL and EA
 * connection string) in step with the inputs. The driver map is filled in the constructor, so it
 * exists before createControl builds the widgets and fills the driver combo. Two modify listeners
 * do the syncing: the file-format listener adjusts the file extension, enables or disables fields
 * and then always calls the connection listener, which rebuilds both previews. Every container or
 * file name change runs dialogChanged, whose first failing check sets the error message and blocks
 * completion. NewMssqlFileWizard reads the public getters when Finish is pressed.
 */
package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.jdbc.ITestableDBDriver;
import com.syvilia.bridges.ea.core.internal.jdbc.JTDSAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.MSSQLAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.template.MssqlConfigurationConstants;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * 
 * The actual {@link WizardPage} for creating a new EA model file ending on
 * ".eap" or the connection config file ending on ".mssql.eap".
 * 
 */
@SuppressWarnings("restriction")
public class NewMssqlEapFileWizardPage extends WizardPage implements MssqlConfigurationConstants {

	/**
	 * All widget fields stay null until createControl runs, which is why both listeners check for
	 * null before touching them.
	 */
	private Text containerText;
	private Text fileText;
	private Combo fileFormatCombo;
	private Text serverText;
	private Text databaseText;
	private Text loginText;
	private Text pwdText;
	private Text connectionUrlAddonText;
	private Text connectionUrlText;
	private Text connectionStringText;
	private Combo databaseDriverCombo;

	/**
	 * Keys are the driver description strings from EAResourceImpl, and the combo shows them as
	 * they are. Insertion order decides both the combo order and which driver the shortcut format
	 * picks.
	 */
	private final Map<String, ITestableDBDriver> mssqlDrivers = new LinkedHashMap<>();
	/**
	 * Workbench selection passed to the constructor; it may be null or empty, in which case
	 * initialize leaves the container field blank.
	 */
	private final IStructuredSelection selection;

	/**
	 * These exact strings are the combo items, and format checks compare against them with equals,
	 * so changing one changes every check.
	 */
	private final static String FILE_FORMAT_SHORTCUT = "EA shortcut file (recommended)";
	private final static String FILE_FORMAT_PROPERTIES = "EA-Bridge properties file";

	/**
	 * Adds logic for file names and -extensions as well as the connection
	 * string.
	 */
	private final ModifyListener fileFormatModifyListener = new ModifyListener() {

		@Override
		public void modifyText(ModifyEvent e) {
			// Returns early if an event arrives before the format combo exists.
			if (fileFormatCombo == null)
				return;

			final boolean isShortcutFormat = FILE_FORMAT_SHORTCUT.equals(fileFormatCombo.getText());
			final boolean isPropertiesFormat = FILE_FORMAT_PROPERTIES.equals(fileFormatCombo.getText());
			final String fileName = fileText.getText();

			// adapt file extension of config file if necessary
			if (isShortcutFormat && fileName.toLowerCase().endsWith(".mssql.eap")) {
				// Strips "mssql.eap" and re-appends the last three characters, e.g.
				// "sample.mssql.eap" (16 chars) becomes "sample." plus "eap", giving "sample.eap"
				// with the original case of the extension.
				String newFileName = fileName.substring(0, fileName.length() - "mssql.eap".length());
				newFileName += fileName.substring(fileName.length() - 3);
				// Setting the text fires the file name listener, so the page is revalidated with
				// the new name.
				fileText.setText(newFileName);
			}
			if (isPropertiesFormat && fileName.toLowerCase().endsWith(".eap") && !fileName.endsWith(".mssql.eap")) {
				// Inserts "mssql." before the extension, e.g. "sample.eap" gives "sample." +
				// "mssql." + "eap" = "sample.mssql.eap".
				String newFileName = fileName.substring(0, fileName.length() - 3);
				newFileName += "mssql." + fileName.substring(fileName.length() - 3);
				fileText.setText(newFileName);
			}

			// The URL add-on and driver choice are editable only for the properties format,
			// because the shortcut file is saved from the EA connection string alone, which uses
			// neither.
			connectionUrlAddonText.setEnabled(isPropertiesFormat);
			databaseDriverCombo.setEnabled(isPropertiesFormat);
			// With the driver combo disabled, the first loaded driver is forced so that the URL
			// preview still has a driver. This setText also fires the connection listener.
			if (isShortcutFormat && !mssqlDrivers.isEmpty()) { // set the first
																// available driver
				databaseDriverCombo.setText(mssqlDrivers.keySet().iterator().next());
			}
			// Called with a null event because the connection listener ignores the event; this
			// keeps both previews current after any format change.
			connectionModifyListener.modifyText(null);
		}

	};
	/**
	 * Rebuilds both previews from the current field values; it is attached to every connection
	 * input and the driver combo.
	 */
	private final ModifyListener connectionModifyListener = e -> {
		// Input widgets get this listener before the preview fields are created, so events fired
		// in between are ignored here.
		if (connectionUrlText == null || connectionStringText == null)
			return;

		// An empty or unknown combo text gives null and the placeholder branch below.
		ITestableDBDriver driver = mssqlDrivers.get(databaseDriverCombo.getText());
		if (driver != null) {
			final String server = serverText.getText();
			final String database = databaseText.getText();
			final String login = loginText.getText();
			final String pwd = pwdText.getText();
			final String connectionUrlAddon = connectionUrlAddonText.getText();
			// as the wizard writes it: the port delimiter ':' becomes ','
			final EAConnectionString eaConnectionString = new EAConnectionString(server.replace(':', ','), login, pwd, database,
					EAConnectionString.EADatabaseType.MSSQL);
			// The driver receives the server unchanged, e.g. "localhost:1433", while the EA string
			// above uses "localhost,1433". A null url in the result is shown as a placeholder
			// instead of a URL.
			String url = driver.buildConnectionUrl(login, pwd, server, database, connectionUrlAddon, null).url;
			
			connectionUrlText.setText(url == null ? "<invalid parameters>" : url);
			connectionStringText.setText(eaConnectionString.getConnectionString());
		} else {
			connectionUrlText.setText("<invalid database driver>");
			connectionStringText.setText("<invalid parameters>");
		}
	};

	/**
	 * Loading drivers here ensures the map is filled before createControl builds the driver combo
	 * from it.
	 */
	public NewMssqlEapFileWizardPage(IStructuredSelection selection) {
		super("mssqlWizardPage");
		setTitle("New MSSQL Configuration File for EA Model");
		setDescription("Create a new sample MSSQL configuration file for an EA model (model for the Enterprise Architect).");
		this.selection = selection;
		loadDrivers();
	}

	private void loadDrivers() {
		// The "mssql" entry holds several driver descriptions joined by ":::", and each piece
		// becomes one candidate key.
		final String[] drivers = EAResourceImpl.getDatabaseDrivers().get("mssql").split(":::");
		for (String driver : drivers) {
			// Drivers are matched by substring, jTDS first. An unmatched description only prints a
			// stack trace, so loading goes on and that driver never appears in the combo.
			if (driver.contains("jTDS MSSQL database driver"))
				mssqlDrivers.put(driver, new JTDSAccess());
			else if (driver.contains(MSSQLAccess.DRIVER_NAME))
				mssqlDrivers.put(driver, new MSSQLAccess());
			else
				new UnsupportedOperationException("Please add wizard support for MSSQL database driver: " + driver).printStackTrace();
		}
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout containerLayout = new GridLayout();
		containerLayout.verticalSpacing = 9;
		container.setLayout(containerLayout);

		// 1. group
		Group fileGroup = new Group(container, SWT.NONE);
		fileGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout fileGroupLayout = new GridLayout();
		// Three columns: label, text field and, in the container row, the Browse button.
		fileGroupLayout.numColumns = 3;
		fileGroupLayout.verticalSpacing = 9;
		fileGroup.setLayout(fileGroupLayout);
		fileGroup.setText("Location for MSSQL Configuration File");

		Label label = new Label(fileGroup, SWT.NULL);
		label.setText("&Container:");

		containerText = new Text(fileGroup, SWT.BORDER | SWT.SINGLE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		containerText.setLayoutData(gridData);
		// Any container edit, typed or set by Browse or initialize, revalidates the page.
		containerText.addModifyListener(e -> dialogChanged());

		Button button = new Button(fileGroup, SWT.PUSH);
		button.setText("&Browse...");
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});
		label = new Label(fileGroup, SWT.NULL);
		label.setText("File &name:");

		fileText = new Text(fileGroup, SWT.BORDER | SWT.SINGLE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		fileText.setLayoutData(gridData);
		fileText.addModifyListener(e -> dialogChanged());

		// 2. group
		Group connectionGroup = new Group(container, SWT.NONE);
		connectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout connectionGroupLayout = new GridLayout();
		// Two columns pair each label with its input.
		connectionGroupLayout.numColumns = 2;
		connectionGroupLayout.verticalSpacing = 9;
		connectionGroup.setLayout(connectionGroupLayout);
		connectionGroup.setText("MSSQL Database Connection Configuration");

		Label label2 = new Label(connectionGroup, SWT.NULL);
		label2.setText("&File format:");
		fileFormatCombo = new Combo(connectionGroup, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		fileFormatCombo.setLayoutData(gd1);
		fileFormatCombo.setItems(new String[] { FILE_FORMAT_SHORTCUT, FILE_FORMAT_PROPERTIES });
		fileFormatCombo.addModifyListener(fileFormatModifyListener);

		Label label4 = new Label(connectionGroup, SWT.NULL);
		label4.setText("&Server location:");
		serverText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gd1 = new GridData(GridData.FILL_HORIZONTAL);
		serverText.setLayoutData(gd1);
		// The default is set before the listener is attached, so it fires no preview update. The
		// previews are filled later, when initialize sets the file format.
		serverText.setText("localhost:1433");
		serverText.addModifyListener(connectionModifyListener);

		Label label5 = new Label(connectionGroup, SWT.NULL);
		label5.setText("&Database:");
		databaseText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gd1 = new GridData(GridData.FILL_HORIZONTAL);
		databaseText.setLayoutData(gd1);
		databaseText.setText("ea");
		databaseText.addModifyListener(connectionModifyListener);

		Label label6 = new Label(connectionGroup, SWT.NULL);
		label6.setText("&Login:");
		loginText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gd1 = new GridData(GridData.FILL_HORIZONTAL);
		loginText.setLayoutData(gd1);
		loginText.addModifyListener(connectionModifyListener);

		Label label7 = new Label(connectionGroup, SWT.NULL);
		label7.setText("&Password:");
		pwdText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gd1 = new GridData(GridData.FILL_HORIZONTAL);
		pwdText.setLayoutData(gd1);
		pwdText.addModifyListener(connectionModifyListener);

		Label label8 = new Label(connectionGroup, SWT.NULL);
		label8.setText("&Connection URL add-on:");
		connectionUrlAddonText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE);
		gd1 = new GridData(GridData.FILL_HORIZONTAL);
		connectionUrlAddonText.setLayoutData(gd1);
		connectionUrlAddonText.addModifyListener(connectionModifyListener);

		Label label9 = new Label(connectionGroup, SWT.NULL);
		label9.setText("D&atabase driver:");
		databaseDriverCombo = new Combo(connectionGroup, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		gd1 = new GridData(GridData.FILL_HORIZONTAL);
		databaseDriverCombo.setLayoutData(gd1);
		// Items appear in driver-map insertion order, the same order that decides the
		// shortcut-format default.
		databaseDriverCombo.setItems(getDatabaseDrivers());
		databaseDriverCombo.addModifyListener(connectionModifyListener);

		Label label10 = new Label(connectionGroup, SWT.NULL);
		label10.setText("Connection URL:");
		// Read-only preview, written only by the connection listener.
		connectionUrlText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		gd1 = new GridData(GridData.FILL_HORIZONTAL);
		connectionUrlText.setLayoutData(gd1);

		Label label3 = new Label(connectionGroup, SWT.NULL);
		label3.setText("EA Connection String:");
		connectionStringText = new Text(connectionGroup, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		gd1 = new GridData(GridData.FILL_HORIZONTAL);
		connectionStringText.setLayoutData(gd1);

		// composite for buttons
		Composite buttons = new Composite(connectionGroup, SWT.NONE);
		// Spans both columns of the connection group so that the button row sits below all fields.
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false, 2, 1));
		// Three columns: an empty filler composite, then the two buttons.
		GridLayout buttonsLayout = new GridLayout(3, false);
		buttons.setLayout(buttonsLayout);

		// dummy composite that takes the free space to push the buttons to the right
		GridData dummyLayoutData = new GridData(SWT.LEFT, SWT.BEGINNING, true, false);
		// The filler takes the spare width (grab true) but only one pixel of height, pushing the
		// buttons to the right.
		dummyLayoutData.heightHint = 1;
		new Composite(buttons, SWT.NONE).setLayoutData(dummyLayoutData);

		Button infoButton = new Button(buttons, SWT.PUSH);
		infoButton.setText("Additional Information");
		infoButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageDialog.openInformation(getShell(), "Additional Information",
						"When the MSSQL database authentication is done via the Windows login (leave login and password empty), make sure that the required DLLs (e.g. 'sqljdbc_auth.dll' for MSSQL driver) are available in the path, e.g. in your eclipse folder.\n"
								+ "\n" + "When there are multiple SQL service instances, add 'instanceName=MYINSTANCE;' to the connection URL.\n"
								+ "\n" + "Please note that the EA database schema must have already been applied to the database.");
			}
		});
		infoButton.setLayoutData(new GridData(SWT.RIGHT, SWT.END, false, false));

		Button testButton = new Button(buttons, SWT.PUSH);
		testButton.setText("Test connection URL");
		testButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				handleConnectionTest();
			}
		});
		testButton.setLayoutData(new GridData(SWT.RIGHT, SWT.END, false, false));

		// initialize must run after every widget exists, because setting the format fires
		// listeners that touch the driver combo and the preview fields. The explicit dialogChanged
		// then sets the error message and the page-complete state once, whatever events fired
		// before.
		initialize();
		dialogChanged();
		setControl(container);
	}

	private String[] getDatabaseDrivers() {
		// Returns the keys in insertion order for the combo items.
		return mssqlDrivers.keySet().toArray(new String[mssqlDrivers.size()]);
	}

	/**
	 * Tests if the current workbench selection is a suitable container to use.
	 */

	private void initialize() {
		if (selection != null && !selection.isEmpty()) {
			Object obj = selection.getFirstElement();
			// Selected objects that are not resources themselves, such as view elements, are
			// adapted to an IResource where possible.
			if (obj instanceof IAdaptable) {
				Object resource = ((IAdaptable) obj).getAdapter(IResource.class);
				if (resource instanceof IResource) {
					obj = resource;
				}
			}
			if (obj instanceof IResource) {
				IContainer container;
				// A selected file contributes its parent, e.g. selecting /proj/models/a.eap fills
				// in "/proj/models".
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				containerText.setText(container.getFullPath().toString());
			}
		}

		fileText.setText("sample.eap");

		// Fires the format listener, which enables the fields for the shortcut format, picks the
		// first driver and fills the previews.
		fileFormatCombo.setText(FILE_FORMAT_SHORTCUT);
	}

	private void handleConnectionTest() {
		// Widget values are read here on the UI thread, because the runnable below runs in a
		// forked thread.
		final String server = serverText.getText();
		final String database = databaseText.getText();
		final String login = loginText.getText();
		final String pwd = pwdText.getText();
		final String connectionUrlAddon = connectionUrlAddonText.getText();
		final String driverKey = databaseDriverCombo.getText();

		// A one-element array carries the driver's result out of the lambda.
		String[] error = new String[1];

		try {
			// fork is true and cancelable is false, so the test runs off the UI thread behind a
			// progress bar that cannot be cancelled.
			getContainer().run(true, false, monitor -> {
				monitor.beginTask("Testing database connection...", 2);
				monitor.worked(1);

				ITestableDBDriver driver = mssqlDrivers.get(driverKey);
				// This exception is wrapped by run in an InvocationTargetException, and its
				// message is shown by the catch below.
				if (driver == null)
					throw new IllegalArgumentException("No valid database driver selected");

				// A null result means success; any other value is the error text shown to the
				// user.
				error[0] = driver.testConnection(server, database, login, pwd, connectionUrlAddon);

				monitor.done();
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), "Connection test failed...", e.getCause().getMessage());
			return;
		} catch (InterruptedException e) {
		}

		if (error[0] == null) {
			MessageDialog.openInformation(getShell(), "Connection successfully tested", "The connection test was successful.");
		} else {
			MessageDialog.openError(getShell(), "Connection not successful", "The connection could not be established:\n" + error[0]);
		}
	}

	/**
	 * Uses the standard container selection dialog to choose the new value for
	 * the container field.
	 */

	private void handleBrowse() {
		// Offers only existing workspace containers; false means no new container name can be
		// typed.
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(), false,
				"Select new file container");
		if (dialog.open() == ContainerSelectionDialog.OK) {
			Object[] result = dialog.getResult();
			// The result holds paths, and only a single chosen container is applied.
			if (result.length == 1) {
				containerText.setText(((Path) result[0]).toString());
			}
		}
	}

	/**
	 * Ensures that both text fields are set.
	 */

	private void dialogChanged() {
		// Checks run in order and the first failure wins, so the container is checked before any
		// file name rule.
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));
		String fileName = getFileName();

		if (getContainerName().length() == 0) {
			updateStatus("File container must be specified");
			return;
		}

		// The bitmask accepts only projects and folders; the workspace root and files fail, e.g. a
		// container path naming a file.
		if (container == null || (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			updateStatus("File container must exist");
			return;
		}

		if (!container.isAccessible()) {
			updateStatus("Project must be writable");
			return;
		}

		if (fileName.length() == 0) {
			updateStatus("File name must be specified");
			return;
		}

		// After backslashes are turned into slashes, any separator after the first character is
		// rejected, e.g. "a/b.eap", so the name cannot reach a subfolder.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name is invalid");
			return;
		}

		// The check is for ".eap" with the dot, matching both ".eap" and ".mssql.eap" in any
		// case.
		if (!fileName.toLowerCase().endsWith(".eap")) {
			updateStatus("File extension must be \"eap\"");
			return;
		}

		if (fileName.trim().length() <= "eap".length()) {
			updateStatus("File name is invalid");
			return;
		}

		// The cast holds because the type check above allows only projects and folders.
		IResource member = ((IContainer) container).findMember(fileName);

		if (member != null && member.exists()) {
			updateStatus("File does already exist");
			return;
		}

		updateStatus(null);
	}

	/**
	 * A null message clears the error and marks the page complete; any text blocks Finish.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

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

	/**
	 * The selected driver description, which the wizard writes as the "driver" property in the
	 * properties format.
	 */
	public String getDriver() {
		return databaseDriverCombo.getText();
	}

	public String getConnectionUrlAddon() {
		return connectionUrlAddonText.getText();
	}

	/**
	 * The wizard uses this to choose between saving an EA connection string and saving a
	 * properties map.
	 */
	public boolean isShortcutFileSelected() {
		return FILE_FORMAT_SHORTCUT.equals(fileFormatCombo.getText());
	}
}
