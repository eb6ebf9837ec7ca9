/*
 * Builds an Eclipse preference page whose editors read and write UML loading options in the
 * instance-scope store returned by doGetPreferenceStore. createFieldEditors lays out boolean,
 * checkbox-group and combo editors, each bound to a key from IEAUMLPreferencesConstants, separated
 * by label rows and followed by a help link. Only editors passed to addField take part in the
 * page's load, store and restore-defaults cycle. A closing block lists custom primitive type
 * libraries, but only when EAUMLLanguages reports a non-blank string.
 */
package com.syvilia.bridges.ea.uml.ui.internal.preferences;

import com.syvilia.bridges.ea.core.ui.internal.preferences.LabelFieldEditor;
import com.syvilia.bridges.ea.core.ui.internal.preferences.LinkFieldEditor;
import com.syvilia.bridges.ea.core.ui.internal.utils.PreferencesFieldEditorHelper;
import com.syvilia.bridges.ea.uml.internal.preferences.IEAUMLPreferencesConstants;
import com.syvilia.bridges.ea.uml.ui.internal.EAUMLLanguages;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Implementing IEAUMLPreferencesConstants lets the key and option constants below be used without
 * qualification.
 */
public class EAUMLPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, IEAUMLPreferencesConstants {

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		// Stores values in the instance scope under the "com.syvilia.bridges.ea.uml" node. The
		// search-profile page uses the same qualifier, so both pages read and write the same
		// preferences. Changing the qualifier on only one page would split them.
		return new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.syvilia.bridges.ea.uml");
	}

	/**
	 * Nothing to set up here: the workbench argument is unused and the store comes from
	 * doGetPreferenceStore.
	 */
	@Override
	public void init(IWorkbench workbench) { }

	@Override
	protected void createFieldEditors() {
		
		// Each helper call returns an editor created in getFieldEditorParent(), bound to the given
		// key; the third argument is its label and the last a longer explanatory text.
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_ASSOCIATION_OWNS_ENDS_KEY
				, "Store navigable association ends in Association.ownedEnd"
				, "A navigable association end may either be stored as an ownedAttribute of the\n" + 
					  "opposite association end's type (default case; only for Class, Interface, and DataType)\n" + 
					  "or as ownedEnd (and navigableOwnedEnd) of the Association."));
		
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PORT_ADD_EXPOSED_INTERFACES_KEY
				, "Create exposed interfaces for ports"
				, "When ports are typed directly with interfaces or with classes that realize or use interfaces,\n" +
					  "then the EA-port may additionally own EA-specific exposed interfaces (ProvidedInterface and RequiredInterface).\n" + 
					  "If this option is on, these exposed interfaces are automatically created whenever a port is created."));
		
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_IGNORE_PRIMITIVE_TYPE_CASE_KEY
				, "Ignore built-in primitive type case"
				, "Example: if the code engineering language is C for a classifier and the string value 'Int'\n" + 
					  "is entered as type of one of its attributes, then it is only resolved correctly as the primitive type 'int' if this option is true.\n" + 
					  "However, if there is an equally-named type 'Int' in the model, this might lead to an undesired mismatch."));
		
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED_KEY
				, "Ignore port conjugated flag for a single provided/required interface"
				, "For ports, provided/required interfaces can be specified via a type that has InterfaceRealizations and Usages to interfaces.\n" 
							+ "If there is only one provided/required interface, it can directly be set as port type; if Port.isConjugated() is true, it is a required\n" 
							+ "interface, if it is false, it is a provided interface.\n" 
							+ "\n" 
							+ "However, the Enterprise Architect has explicit (non-UML) elements to specify provided/required interfaces, independent of the actual\n" 
							+ "port type. If there is a single such provided/required interface modeled, and the actual port type is unset, then this interface is\n" 
							+ "loaded as port type be the SYVILIA EA-Bridge.\n" 
							+ "\n" 
							+ "This option specifies, whether the conjugated flag should also affect such a single provided/required interface or not (default case)."));
		
		// Empty label used as a spacer row; it is not passed to addField, so it is never loaded,
		// stored or reset with the preferences.
		new LabelFieldEditor("", getFieldEditorParent());
		
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_IGNORE_UNKNOWN_PROFILES_KEY
				, "Ignore unknown profiles"
				, "If this option is disabled, load errors will be created for all stereotyped elements whose profiles\n" + 
					  "are not found. See help pages about how to load UML profiles in Eclipse."));
		
		// Spacer between the profile option and the loading-statistics settings.
		new LabelFieldEditor("", getFieldEditorParent());
		
		// Checkbox group, so any combination of the UML_LOADING_STATISTICS_OPTIONS entries can be
		// selected under the one key.
		this.addField(PreferencesFieldEditorHelper.createCheckboxGroupFieldEditor(getFieldEditorParent(), UML_LOADING_STATISTICS_KEY
				, "Report model loading statistics"
				, UML_LOADING_STATISTICS_OPTIONS
				, "The SYVILIA EA-Bridge reports loading statistics either as an info status\n" 
						 + "to the Eclipse log, to the console, and/or into the resource set options map."));
		
		// Combo editor: the thread count can only be one of the
		// UML_LOAD_CONCURRENT_THREADS_OPTIONS entries, not free text.
		this.addField(PreferencesFieldEditorHelper.createComboFieldEditor(getFieldEditorParent(), UML_LOAD_CONCURRENT_THREADS_KEY
				, "Load data in <n> concurrent threads"
				, UML_LOAD_CONCURRENT_THREADS_OPTIONS
				, "With this option, the SYVILIA EA-Bridge loads data from the database concurrently in <n> threads.\n" 
				   		 		   	   + "This typically results in better performance on large and slightly worse performance on small models."));
		
		new LabelFieldEditor("", getFieldEditorParent());
		
		this.addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), UML_LOAD_WARNING_SLOW_EXTENSIONS_KEY
				, "Report slow loading EA-Bridge extensions as warnings to Eclipse log"
				, "With this option, the SYVILIA EA-Bridge reports slow loading extensions as warnings\n" +
					  "to the Eclipse log (or to the console, if the Eclipse log is not available)."
				));
		
		new LabelFieldEditor("", getFieldEditorParent());

		// The link target is a path inside the documentation plug-in, so moving that help page
		// requires updating this string.
		LinkFieldEditor.createHelpLink("(See tooltips or <A>help</A> for detailed information)"
				, "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#Preferences", getFieldEditorParent());

		new LabelFieldEditor("(These settings can be overwritten programmatically with resource load options)", getFieldEditorParent());
		
		// Read once, while the page contents are being created, so libraries that change
		// afterwards show up only when the page is built again.
		String customPrimitiveTypeLibrariesAsString = EAUMLLanguages.getCustomPrimitiveTypeLibrariesAsString();
		// A null, empty or whitespace-only value such as "  " skips the whole block, so neither
		// the divider nor the heading appears.
		if (customPrimitiveTypeLibrariesAsString != null && !customPrimitiveTypeLibrariesAsString.trim().isEmpty()) {
			// Divider drawn as a label of underscores to set the library list apart from the
			// editable options above.
			addField(new LabelFieldEditor("__________________________________________________________________", getFieldEditorParent()));
			new LabelFieldEditor("Custom EA code engineering languages as UML primitive type libraries:", getFieldEditorParent());
			new LabelFieldEditor(customPrimitiveTypeLibrariesAsString, getFieldEditorParent());	
		}
	}
}
