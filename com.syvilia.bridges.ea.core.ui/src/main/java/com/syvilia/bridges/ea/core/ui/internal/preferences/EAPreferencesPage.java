/*
 * Builds the workbench preference page for the EA core settings, reading and writing them in the
 * instance scope under the node com.syvilia.bridges.ea.core. createFieldEditors stacks boolean
 * toggles, a combo of code engineering languages and a help link, with empty label editors as
 * spacers between groups. The store override makes every editor registered with addField use that
 * scope instead of the container's store. One dependency is wired by hand: the autorefresh toggle
 * enables or disables the hash-change reload toggle, both when the page opens and whenever the
 * checkbox changes.
 */
package com.syvilia.bridges.ea.core.ui.internal.preferences;

import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.preferences.IEAPreferencesConstants;
import com.syvilia.bridges.ea.core.internal.utils.EAFileUtils;
import com.syvilia.bridges.ea.core.internal.utils.LInfo;
import com.syvilia.bridges.ea.core.ui.internal.utils.PreferencesFieldEditorHelper;
import com.syvilia.bridges.ea.core.ui.utils.EALanguages;

import java.util.Collection;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Preference page to configure EAP specific settings.
 * 
 * The preference page always writes to the ID-based (so-called instance)
 * preference scope.
 * 
 */
public class EAPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, IEAPreferencesConstants {

	/**
	 * Returning a store here makes the page use the instance scope of the
	 * com.syvilia.bridges.ea.core node instead of its container's store; JFace keeps the first
	 * result, so the scoped store is built once per page.
	 */
	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.syvilia.bridges.ea.core");
	}

	public void init(IWorkbench workbench) {
		// Nothing to do here.
	}

	/**
	 * Editors appear top to bottom in the order they are created here. Only those passed to
	 * addField are loaded from and saved to the page store.
	 */
	@Override
	protected void createFieldEditors() {

		// Workspace autorefresh activation
		final BooleanFieldEditor[] reloadEditor = new BooleanFieldEditor[1];
		final Composite[] reloadEditorParent = new Composite[1];

		addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), "autorefresh.activation",
				"Refresh EAP files on window activation in case they are modified",
				"When EAP files are modified externally, e.g. by the EA, then the workspace file is refreshed.\n"
						+ "The default UML editor, for instance, performs a model reload based on that event.\n"
						+ "Other clients may react differently.",
				event -> {
					// The event carries the checkbox's new Boolean value. The null check covers an
					// event arriving before the reload editor exists. Only the dependent editor's
					// enabled state changes here; its own checked value stays as it is.
					Object refreshEnabled = event.getNewValue();
					if (refreshEnabled instanceof Boolean) {
						if (reloadEditor[0] != null) {
							reloadEditor[0].setEnabled((boolean) refreshEnabled, reloadEditorParent[0]);
						}
					}
				}));

		// Reload only on hash change; enabled only while autorefresh is active
		reloadEditorParent[0] = getFieldEditorParent();
		reloadEditor[0] = PreferencesFieldEditorHelper.createBooleanFieldEditor(reloadEditorParent[0], "OPTION_RELOAD_ONLY_ON_HASH_CHANGE",
				"Reload model only on hash change (details in tooltip)",
				"If a model is loaded with the EA-Bridge and in the meantime it is externally modified,\n"
						+ "e.g. with the Enterprise Architect, then the workspace file is refreshed. This causes the\n"
						+ "entire model to be reloaded which might be a time-consuming task for big models.\n"
						+ "This option enables a data hash calculation on load which is stored together with the loaded model.\n"
						+ "As soon as an external file refresh is triggered, the data hash is re-calculated and only if it\n"
						+ "differs (which means that relevant data was modified), the model is re-loaded. Otherwise the loaded\n"
						+ "model is untouched.\n"
						+ "Please keep in mind that hash calculation produces a slight overhead (typically less than 1 second)\n"
						+ "to model loading and saving. This is why the option is disabled by default.");
		addField(reloadEditor[0]);
		// The listener only reacts to later changes, so the initial enabled state is taken from
		// the stored autorefresh preference, with true passed as the default argument.
		reloadEditor[0].setEnabled(EAExtensionManager.getPreferenceBoolean("com.syvilia.bridges.ea.core", "autorefresh.activation", true),
				reloadEditorParent[0]);

		// Empty label used only as a vertical spacer between groups; it is never passed to
		// addField, so it stores nothing.
		new LabelFieldEditor("", getFieldEditorParent());

		// Open models always readonly option
		final Composite parent = getFieldEditorParent();
		// When LInfo.isT() returns true, a different label is shown and the checkbox is then
		// disabled, so its value cannot be changed on this page.
		String name = LInfo.isT() ? "Open EA models read-only (this cannot be disabled in trial version)"
				: "Open EA models read-only (write access is limited! see help for details)";
		final BooleanFieldEditor editor = PreferencesFieldEditorHelper.createBooleanFieldEditor(parent, "OPTION_READONLY", name,
				"In read-only mode, EA models cannot be modified.\n"
						+ "Any changes made to the loaded model are not written to the database.\n"
						+ "Especially changes made with the default UML editor may not be stored properly.\n"
						+ "Programmatically changing the model, e.g. for model transformations, works quite well.");
		addField(editor);
		if (LInfo.isT())
			editor.setEnabled(false, parent);

		new LabelFieldEditor("", getFieldEditorParent());

		// Abort on first error option
		addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), "OPTION_ABORT_ON_FIRST_ERROR",
				"Abort on first error (use with caution!)", "This option specifies how to handle loading and saving errors in case of invalid EA models,\n"
						+ "e.g. maliciously formatted integer values (like multiplicities) or invalid type references.\n"
						+ "If this option is enabled, loading/saving aborts on the first error and an exception is thrown.\n"
						+ "Please note that the processed model may be inconsistent in case an error occurs!"));

		// Log errors to Eclipse Error Log
		addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), "OPTION_REPORT_TO_ERROR_LOG",
				"Report errors to Eclipse Error Log",
				"If this option is set and 'abort on first error' is false (which is the default case),\n"
						+ "all loading and saving errors are reported to the Eclipse Error Log and shown in the UI via the ErrorLog view."));

		// Add error markers to resource(s) option
		addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), "OPTION_REPORT_AS_RESOURCE_MARKERS",
				"Report loading errors as Resource markers for the eap-file",
				"If this option is set and 'abort on first error' is false (which is the default case),\n"
						+ "all loading errors (saving errors are excluded here) are reported as resource markers at the eap-file.\n"
						+ "These error markers are shown in the UI via the Problems view."));

		new LabelFieldEditor("", getFieldEditorParent());

		// Tagged Values options
		addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), "TAGGED_VALUE_NOTES", "Load Tagged Value Notes",
				"If enabled, then tagged value notes will be loaded into a separate EAnnotation with source 'TaggedValueNotes'.\n"
						+ "The key will be the same as in the EAnnotation which contains the actual values."));
		addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), "DUPLICATE_TAGGED_VALUE_KEYS",
				"Allow loading tagged values with duplicate keys",
				"Please note that tagged values are loaded as EAnnotations and entries with duplicate keys\n"
						+ "is technically possible but may be reported as validation errors."));

		new LabelFieldEditor("", getFieldEditorParent());

		// Default EALanguage option
		addField(PreferencesFieldEditorHelper.createComboFieldEditor(getFieldEditorParent(), "language.default",
				"Default EA code engineering language for new eap-files", getEALanguages(),
				"The default EA code engineering language is used for all newly added elements in EA."));

		new LabelFieldEditor("", getFieldEditorParent());

		// The help link is created directly in the field editor parent and is not registered with
		// addField, so it holds no preference value.
		LinkFieldEditor.createHelpLink("(See tooltips or <A>help</A> for detailed information)",
				"/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#Preferences", getFieldEditorParent());
	}

	/**
	 * ComboFieldEditor expects rows of {label, value}, so each language name is used for both. For
	 * example, a collection of "Java" and "C#" becomes {{"Java","Java"},{"C#","C#"}}. An empty
	 * collection gives a zero-length array and therefore an empty combo.
	 */
	private String[][] getEALanguages() {
		Collection<String> allEALanguages = EALanguages.getAllEALanguages(EAFileUtils.EAP_BASE_URI);
		String[][] languages = new String[allEALanguages.size()][];
		int i = 0;
		for (String lang : allEALanguages) {
			languages[i++] = new String[] { lang, lang };
		}
		return languages;
	}

}
