/*
 * Builds a preference page with one list editor per database file extension known to
 * EAResourceImpl, followed by a help link, a separator and explanatory text. Values are read and
 * written through a ScopedPreferenceStore on the core bundle's instance scope, so they land in
 * that bundle's node rather than this UI bundle's. When no driver is registered, the page shows
 * only a warning label.
 */
package com.syvilia.bridges.ea.core.ui.internal.preferences;

import com.syvilia.bridges.ea.core.internal.preferences.IEAPreferencesConstants;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Preference page listing the installed database drivers per file extension.
 */
public class EADatabaseDriversPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, IEAPreferencesConstants {

	private final String DB_INFO1 = "EA models are stored in databases which may be local files or remote databases.\n"
			+ "Database drivers for remote databases must be installed explicitly.";
	private final String DB_INFO2 = "The file extension defines which kind of database driver is used for loading.";
	private final String DB_INFO_MULTIPLE = "\nIf not specified otherwise (e.g. via load options or wizard configuration),\n"
			+ "the top-most driver in the respective list is used.";

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		// PreferencePage caches the store returned here, so one store serves the whole page.
		return new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.syvilia.bridges.ea.core");
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		Map<String, String> allDrivers = EAResourceImpl.getDatabaseDrivers();
		if (allDrivers.isEmpty()) {
			new LabelFieldEditor("No database driver found. Make sure that at least one database driver is installed.",
					getFieldEditorParent());
			return;
		}
		for (String key : allDrivers.keySet()) {
			Set<String> drivers = DatabaseListEditor.getAllDrivers(key);
			// For example, key "xyz" with two drivers gives "Database drivers for *.xyz.eap
			// files:", while a null or empty key gives the plain *.eap label.
			String label = "Database driver" + (drivers.size() > 1 ? "s" : "") + 
					(key == null || key.isEmpty() ? " for *.eap files:" : " for *." + key + ".eap files:");
					
			addField(new DatabaseListEditor("database.driver.", key, label, getFieldEditorParent()));
		}
		// Decides whether the note about the top-most driver is appended to the info text; the
		// scan stops at the first extension with more than one driver.
		boolean multipleDriversExist = false;
		for (String key : allDrivers.keySet()) {
			if (DatabaseListEditor.getAllDrivers(key).size() > 1) {
				multipleDriversExist = true;
				break;
			}
		}
		// An empty label serves as a vertical spacer before the help link.
		new LabelFieldEditor("", getFieldEditorParent());
		LinkFieldEditor.createHelpLink("(See <A>help</A> for detailed information)",
				"/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#EA_Models_in_a_Remote_Database", getFieldEditorParent());
		
		addField(new LabelFieldEditor("__________________________________________________________________", getFieldEditorParent()));
		
		addField(new LabelFieldEditor(DB_INFO1,
				getFieldEditorParent()));
		addField(new LabelFieldEditor(DB_INFO2
				+ (multipleDriversExist ? DB_INFO_MULTIPLE : ""),
				getFieldEditorParent()));
	}

}
