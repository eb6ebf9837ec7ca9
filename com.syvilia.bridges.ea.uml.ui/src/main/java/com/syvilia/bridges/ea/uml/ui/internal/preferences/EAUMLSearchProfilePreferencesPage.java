/*
 * Builds a preference page of boolean switches that choose where UML profiles are looked up when
 * eap-files are loaded. The base page first obtains its store through doGetPreferenceStore and
 * then calls createFieldEditors; every editor passed to addField is loaded from and saved to that
 * store under its key from IEAUMLPreferencesConstants. The switches are grouped by location: same
 * resource, same folder, enclosing project, Enterprise Architect locations, then registered
 * Eclipse profiles. Since the heading calls the listed order decreasing priority, reordering the
 * calls changes what the page tells users.
 */
package com.syvilia.bridges.ea.uml.ui.internal.preferences;

import com.syvilia.bridges.ea.core.ui.internal.preferences.LabelFieldEditor;
import com.syvilia.bridges.ea.core.ui.internal.utils.PreferencesFieldEditorHelper;
import com.syvilia.bridges.ea.uml.internal.preferences.IEAUMLPreferencesConstants;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Preference page for where UML profiles are looked up when eap-files are loaded. It shares the
 * "com.syvilia.bridges.ea.uml" instance-scope node with the main page.
 */
public class EAUMLSearchProfilePreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, IEAUMLPreferencesConstants {

	/**
	 * Overriding this replaces the plugin's default store, so the keys land in the shared
	 * instance-scope node rather than in this UI plugin's own preferences.
	 */
	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		// This must stay the same qualifier as the main EA-UML page, so both pages edit one
		// preference node.
		return new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.syvilia.bridges.ea.uml");
	}

	/**
	 * Nothing from the workbench is needed here, because the store comes from
	 * doGetPreferenceStore.
	 */
	@Override
	public void init(IWorkbench workbench) {}

	/**
	 * Field editors are laid out top to bottom in the order they are created here, so the call
	 * order is the on-screen order.
	 */
	@Override
	protected void createFieldEditors() {

		// The heading is created without addField, so it has no key and is never loaded or stored.
		new LabelFieldEditor("UML Profile lookup locations when loading eap-files (with decreasing priority)", getFieldEditorParent());
		// This blank label and the later ones are spacers only. They are not passed to addField,
		// so they hold no preference value.
		new LabelFieldEditor("", getFieldEditorParent());
		
		// Within each location group, the EA XML variant is listed before the UML-profile variant.
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML_KEY
				, "Search for EA profiles (XML) within the same resource"
				, "If this option is enabled, profiles residing as XML entities within the same resource (eap-file) will be considered."));
		
		// This UML-profile switch sits directly after its XML twin so that the two same-resource
		// options appear together.
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_KEY
				, "Search for UML profiles in same resource"
				, "If this option is enabled, profiles in the same resource (eap-file) will be considered."));
		
		// Closes the same-resource group before the same-folder pair.
		new LabelFieldEditor("", getFieldEditorParent());
		
		// The tooltip says that files in the same folder are searched before other files in the
		// same workspace project.
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML_KEY
				, "Search for EA profiles (XML) in files in same folder"
				, "If this option is enabled, files in the same folder of the eap-file with extension \n" +
					  "\t'.xml'\n" + 
					  "are searched (before those that are located elsewhere in the same workspace project).\n" + 
					  "\n" + 
					  "If multiple matching profiles are found, a warning is reported and the first one is used."));
		
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PROFILE_LOOKUP_IN_SAME_FOLDER_KEY
				, "Search for UML profiles in *.profile.eap / *.uml files in same folder"
				, "If this option is enabled, files in the same folder of the eap-file with extension \n" +
					  "\t'.profile.eap' and '.profile.uml'\n" + 
					  "are searched (before those that are located elsewhere in the same workspace project).\n" + 
					  "\n" + 
					  "If multiple matching profiles are found, a warning is reported and the first one is used."));
		
		// Closes the same-folder group before the enclosing-project pair.
		new LabelFieldEditor("", getFieldEditorParent());
		
		// Project-wide XML search. As in the folder group, several matches give a warning and the
		// first match is used.
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML_KEY
				, "Search for EA profiles (XML) in files in the enclosing Eclipse project"
				, "If this option is enabled, files with extension \n" +
					 "\t'.xml'\n" +
					 "are searched in the enclosing Eclipse project of the eap-file for defined profiles.\n" + 
					 "If multiple matching profiles are found, a warning is reported and the first one is used."));

		// Unlike the folder options, this tooltip states that project-wide search follows no
		// particular order among matching files.
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PROFILE_LOOKUP_IN_SAME_PROJECT_KEY
				, "Search for UML profiles in *.profile.eap / *.uml in the enclosing Eclipse project"
				, "If this option is enabled, files with extension \n" +
					 "\t'.profile.eap' and '.profile.uml'\n" +
					 "are searched in the enclosing Eclipse project of the eap-file for defined profiles.\n" + 
					 "There is no special search order in this case.\n" + 
					 "If multiple matching profiles are found, a warning is reported and the first one is used."));
		
		// Closes the workspace-based groups before the Enterprise Architect locations.
		new LabelFieldEditor("", getFieldEditorParent());
		
		// The next three options search outside the workspace, in locations known to Enterprise
		// Architect.
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST_KEY
				, "Search for EA profiles (XML) in custom 'MDG Technologies path' list"
				, "If this option is enabled, profiles contained in XML-Files that are located within one of the users path entries entered in Enterprise Architect are searched."));

		// The tooltip ties this lookup to the user's application directory as given by APPDATA,
		// searched in its MDGTechnologies subfolder.
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PROFILE_LOOKUP_IN_APPDATA_KEY
				, "Search for EA profiles (XML) in user AppData subfolder"
				, "If this option is enabled, profile stored in XML-Files within the subdirectory " +
				  "\"MDGTechnologies\" of the users application directory (known by APPDATA) are searched."));

		// Searches the MDGTechnologies subfolder of the Enterprise Architect installation
		// directory.
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PROFILE_LOOKUP_IN_INSTALLPATH_KEY
				, "Search for EA profiles (XML) in EA installation subfolder 'MDGTechnologies'"
				, "If this option is enabled, profile stored in XML-Files within the subdirectory 'MDGTechnologies' " +
				     "of the installation directory of Enterprise Architect are searched."));
		
		// Separates the Enterprise Architect locations from the final Eclipse-based option.
		new LabelFieldEditor("", getFieldEditorParent());
		
		// This is the last switch, which matches the lowest priority under the heading's
		// decreasing order, and it covers profiles registered by Eclipse plugins.
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_KEY
				, "Search for registered Eclipse UML profiles"
				, "If this option is enabled, registered profiles from Eclipse plugins are considered."));
	}
}
