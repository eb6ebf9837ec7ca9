/*
 * Preference page that switches support for UML interactions, state machines and activities, and
 * the showing of hidden packages, each as a boolean field with a tooltip. The fields come from a
 * shared helper and are stored in an instance-scoped store. The LabelFieldEditors and the help
 * link are not registered through addField, so they hold no value. Only the four boolean fields
 * are loaded and saved by the page.
 */
package com.syvilia.bridges.ea.uml.ui.internal.preferences;

import com.syvilia.bridges.ea.core.ui.internal.preferences.LabelFieldEditor;
import com.syvilia.bridges.ea.core.ui.internal.preferences.LinkFieldEditor;
import com.syvilia.bridges.ea.core.ui.internal.utils.PreferencesFieldEditorHelper;
import com.syvilia.bridges.ea.uml.internal.preferences.IEAUMLPreferencesConstants;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class EAUMLCoveragePreferencesPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage, IEAUMLPreferencesConstants {

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		// Instance-scoped store under the node "com.syvilia.bridges.ea.uml"; the literal keys
		// below are stored there.
		return new ScopedPreferenceStore(InstanceScope.INSTANCE,
				"com.syvilia.bridges.ea.uml");
	}

	/**
	 * Nothing to set up; the store comes from doGetPreferenceStore.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// These labels are plain text on the page; they are not added as fields, so nothing is
		// stored for them.
		new LabelFieldEditor("The concepts to be supported by the SYVILIA EA-Bridge can be restricted below.", getFieldEditorParent());
		new LabelFieldEditor("This is useful because the disabled parts will not be loaded (saves time) nor validated.", getFieldEditorParent());
		
		// An empty label serves as a spacer between groups of fields.
		new LabelFieldEditor("", getFieldEditorParent());
		
		
		String tooltip = "Most use cases of the EA-Bridge does not involve behavioral aspects of the UML model, but mostly structural parts."
					+ "To avoid validation errors or incomplete models (e.g. the behavioral concept is not yet fully implemented),\n"
					+ "especially because the EA may not save UML standard compatible behavioral modeling parts,\n"
					+ "interactions may be excluded when loading and/or saving EA models.";
		// The key literal is the name written to the store, so renaming it makes the page read and
		// write a different preference.
		addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), "UML_SUPPORT_INTERACTIONS", "Support for UML interactions", tooltip));
		
		// The three tooltips differ only in the concept named in their last line.
		tooltip = "Most use cases of the EA-Bridge does not involve behavioral aspects of the UML model, but mostly structural parts."
					+ "To avoid validation errors or incomplete models (e.g. the behavioral concept is not yet fully implemented),\n"
					+ "especially because the EA may not save UML standard compatible behavioral modeling parts,\n"
					+ "state machines may be excluded when loading and/or saving EA models.";
		addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), "UML_SUPPORT_STATE_MACHINES", "Support for UML state machines", tooltip));
		
		tooltip = "Most use cases of the EA-Bridge does not involve behavioral aspects of the UML model, but mostly structural parts."
					+ "To avoid validation errors or incomplete models (e.g. the behavioral concept is not yet fully implemented),\n"
					+ "especially because the EA may not save UML standard compatible behavioral modeling parts,\n"
					+ "activities may be excluded when loading and/or saving EA models.";
		addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), "UML_SUPPORT_ACTIVITIES", "Support for UML activities", tooltip));

		new LabelFieldEditor("", getFieldEditorParent());
		tooltip = "If this option is enabled, UML packages that have the tagged value EABridge-hidePackage set to 'true' are not\n"
				+ "loaded by the SYVILIA EA-Bridge.\n"
				+ "Please note that this could lead to inconsistent models, e.g. if the hidden package contains cross-reference targets.";
		// This field also uses a literal key, stored in the same node as the concept switches.
		addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), "UML_SHOW_HIDDEN_PACKAGES", "Show hidden packages", tooltip));
		
		new LabelFieldEditor("", getFieldEditorParent());
		// The help link points at the Preferences anchor of the documentation page and is created
		// after the last spacer so it ends the page.
		LinkFieldEditor.createHelpLink("(See tooltips or <A>help</A> for detailed information)", "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#Preferences",
				getFieldEditorParent());
	}

}
