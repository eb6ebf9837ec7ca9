package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.preferences.IEAPreferencesConstants;
import com.syvilia.bridges.ea.core.internal.utils.EAFileUtils;
import com.syvilia.bridges.ea.core.internal.utils.LInfo;
import com.syvilia.bridges.ea.core.ui.utils.EALanguages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * Wizard page that collects the container and name of a new EAP file and the EA code engineering language to set
 * in it (preselected from the preference {@value IEAPreferencesConstants#DEFAULT_LANGUAGE_KEY}).
 */
public class NewEapFileWizardPage extends WizardPage implements IEAPreferencesConstants {

	private Text containerText;
	private Text fileText;
	private Combo languageCombo;

	private final IStructuredSelection selection;

	/**
	 * Constructor for NewEapFileWizardPage.
	 * 
	 * @param selection
	 *            the workbench selection; a selected resource gives the initial container
	 */
	public NewEapFileWizardPage(IStructuredSelection selection) {
		super("eapWizardPage");
		setTitle("New EAP File");
		setDescription("Create a new EA model file (model for the modelling tool) from an empty model.");
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		// Three columns: label, field and Browse button.
		layout.numColumns = 3;
		layout.verticalSpacing = 9;
		container.setLayout(layout);

		Label label = new Label(container, SWT.NULL);
		label.setText("&Container:");
		containerText = new Text(container, SWT.BORDER | SWT.SINGLE);
		containerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		containerText.addModifyListener(e -> dialogChanged());
		Button button = new Button(container, SWT.PUSH);
		button.setText("&Browse...");
		button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> handleBrowse()));

		label = new Label(container, SWT.NULL);
		label.setText("File &name:");
		fileText = new Text(container, SWT.BORDER | SWT.SINGLE);
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileText.addModifyListener(e -> dialogChanged());
		new Label(container, SWT.NULL);

		label = new Label(container, SWT.NULL);
		label.setText("EA &language:");
		languageCombo = new Combo(container, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		languageCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		languageCombo.setToolTipText(DEFAULT_LANGUAGE_TOOLTIP);
		new Label(container, SWT.NULL);

		initialize();
		dialogChanged();
		setControl(container);
	}

	/**
	 * Takes the container from the selection, fills the language combo and preselects the default language.
	 */
	private void initialize() {
		if (selection != null && !selection.isEmpty()) {
			Object obj = selection.getFirstElement();
			if (obj instanceof IAdaptable) {
				Object resource = ((IAdaptable) obj).getAdapter(IResource.class);
				if (resource instanceof IResource)
					obj = resource;
			}
			if (obj instanceof IResource) {
				// A selected file is replaced by its parent.
				IContainer container = obj instanceof IContainer ? (IContainer) obj : ((IResource) obj).getParent();
				containerText.setText(container.getFullPath().toString());
			}
		}
		fileText.setText("sample.eap");

		List<String> languages = new ArrayList<>();
		languages.add(DEFAULT_LANGUAGE_DEFAULT_VALUE);
		languages.addAll(EALanguages.getAllEALanguages(EAFileUtils.EAP_EMPTY_URI));
		languageCombo.setItems(languages.toArray(new String[languages.size()]));
		String defaultLanguage = Platform.getPreferencesService().getString(EA_PREFERENCES_NODE, DEFAULT_LANGUAGE_KEY,
				DEFAULT_LANGUAGE_DEFAULT_VALUE, null);
		int index = languages.indexOf(defaultLanguage);
		languageCombo.select(index < 0 ? 0 : index);
		// The language is written into the new model only with a full license (see AbstractNewEapFileWizard).
		languageCombo.setEnabled(LInfo.isV() == null && !LInfo.isT());
	}

	/**
	 * Uses the standard container selection dialog to choose the new value for the container field.
	 */
	private void handleBrowse() {
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace()
				.getRoot(), false, "Select new file container");
		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			if (result.length == 1) {
				containerText.setText(((Path) result[0]).toString());
			}
		}
	}

	/**
	 * Checks the container and the file name; only the first failing check is shown.
	 */
	private void dialogChanged() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource container = root.findMember(new Path(getContainerName()));
		String fileName = getFileName();

		if (getContainerName().length() == 0) {
			updateStatus("File container must be specified");
			return;
		}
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
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name is invalid");
			return;
		}
		if (!fileName.toLowerCase().endsWith(".eap")) {
			updateStatus("File extension must be \"eap\"");
			return;
		}
		if (fileName.trim().length() <= ".eap".length()) {
			updateStatus("File name is invalid");
			return;
		}
		IResource member = ((IContainer) container).findMember(fileName);
		if (member != null && member.exists()) {
			updateStatus("File does already exist");
			return;
		}
		updateStatus(null);
	}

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

	/**
	 * @return the chosen EA language, or null if none is to be set
	 */
	public String getEALanguage() {
		String language = languageCombo.getText();
		return !languageCombo.isEnabled() || language.isEmpty() || DEFAULT_LANGUAGE_DEFAULT_VALUE.equals(language)
				? null : language;
	}
}
