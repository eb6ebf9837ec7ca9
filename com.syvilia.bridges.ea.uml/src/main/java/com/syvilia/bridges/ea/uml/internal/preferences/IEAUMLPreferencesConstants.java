/*
 * Holds the preference constants for loading Enterprise Architect models as UML, plus a converter
 * that turns extension labels into preference keys. Most options are a group of four constants
 * sharing a prefix: a key string (_KEY), a default (_VALUE), a display label (_NAME) and a tooltip
 * (_TOOLTIP). Boolean defaults come straight from IEAUMLLoadOptions, so a preference and its load
 * option start from the same value. Two options are choices rather than flags and add an _OPTIONS
 * table of label/value rows. The deprecated loading-statistics flag has only a key and a default.
 */
package com.syvilia.bridges.ea.uml.internal.preferences;

import com.syvilia.bridges.ea.uml.IEAUMLLoadOptions;

/**
 * Every field here is implicitly public, static and final. Any class that implements or references
 * this interface shares the same constant values and the one converter instance.
 */
public interface IEAUMLPreferencesConstants {

	/**
	 * Identifier of the preference node, equal to the plugin project name in the path above.
	 */
	String EA_UML_PREFERENCES_NODE = "com.syvilia.bridges.ea.uml";
	/**
	 * Help link paths start with the documentation plugin and end in a page anchor. The general,
	 * coverage and profile-location links all point to the same #Preferences anchor; only the
	 * extension link uses #Extensions.
	 */
	String EA_PREFERENCES_UML_HELP_LINK = "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#Preferences";
	String EA_PREFERENCES_UML_EXTENSION_HELP_LINK = "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#Extensions";
	String EA_PREFERENCES_UML_COVERAGE_HELP_LINK = "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#Preferences";
	String EA_PREFERENCES_UML_PROFILE_LOCAION_HELP_LINK = "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#Preferences";

	/**
	 * The stored key text differs from the constant name because it lacks "IGNORE". Stored values
	 * are looked up by this string, so renaming the constant is harmless, but changing the string
	 * leaves earlier saved values unread.
	 */
	String UML_IGNORE_PRIMITIVE_TYPE_CASE_KEY = "UML_PRIMITIVE_TYPE_CASE";
	/**
	 * Boxed Boolean taken from the load-option default, so changing the default in
	 * IEAUMLLoadOptions changes the preference default too.
	 */
	Boolean UML_IGNORE_PRIMITIVE_TYPE_CASE_VALUE = IEAUMLLoadOptions.UML_IGNORE_PRIMITIVE_TYPE_CASE_DEFAULT;
	String UML_IGNORE_PRIMITIVE_TYPE_CASE_NAME = "Ignore built-in primitive type case";
	/**
	 * Tooltip text uses "\n" for explicit line breaks rather than relying on wrapping.
	 */
	String UML_IGNORE_PRIMITIVE_TYPE_CASE_TOOLTIP = "Example: if the code engineering language is C for a classifier and the string value 'Int'\nis entered as type of one of its attributes, then it is only resolved correctly as the primitive type 'int' if this option is true.\nHowever, if there is an equally-named type 'Int' in the model, this might lead to an undesired mismatch.";

	/**
	 * The key text ("ENDS_AT_ASSOCIATION") again differs from the constant name; the same caution
	 * about changing stored key strings applies.
	 */
	String UML_ASSOCIATION_OWNS_ENDS_KEY = "UML_ASSOCIATION_ENDS_AT_ASSOCIATION";
	Boolean UML_ASSOCIATION_OWNS_ENDS_VALUE = IEAUMLLoadOptions.UML_ASSOCIATION_OWNS_ENDS_DEFAULT;
	String UML_ASSOCIATION_OWNS_ENDS_NAME = "Store navigable association ends in Association.ownedEnd";
	String UML_ASSOCIATION_OWNS_ENDS_TOOLTIP = "A navigable association end may either be stored as an ownedAttribute of the\nopposite association end's type (default case; only for Class, Interface, and DataType)\nor as ownedEnd (and navigableOwnedEnd) of the Association.";
	
	String UML_PORT_ADD_EXPOSED_INTERFACES_KEY = "UML_PORT_ADD_EXPOSED_INTERFACES";
	Boolean UML_PORT_ADD_EXPOSED_INTERFACES_VALUE = IEAUMLLoadOptions.UML_PORT_ADD_EXPOSED_INTERFACES_DEFAULT;
	String UML_PORT_ADD_EXPOSED_INTERFACES_NAME = "Create exposed interfaces for ports";
	String UML_PORT_ADD_EXPOSED_INTERFACES_TOOLTIP = "When ports are typed directly with interfaces or with classes that realize or use interfaces,\nthen the EA-port may additionally own EA-specific exposed interfaces (ProvidedInterface and RequiredInterface).\nIf this option is on, these exposed interfaces are automatically created whenever a port is created.";

	String UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED_KEY = "UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED";
	Boolean UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED_VALUE = IEAUMLLoadOptions.UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED_DEFAULT;
	String UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED_NAME = "Ignore port conjugated flag for a single provided/required interface";
	/**
	 * Built by concatenation, one source line per tooltip line. The lone "\n" pieces produce blank
	 * lines that separate paragraphs.
	 */
	String UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED_TOOLTIP =
	                "For ports, provided/required interfaces can be specified via a type that has InterfaceRealizations and Usages to interfaces.\n"
	                + "If there is only one provided/required interface, it can directly be set as port type; if Port.isConjugated() is true, it is a required\n"
	                + "interface, if it is false, it is a provided interface.\n"
	                + "\n"
	                + "However, the Enterprise Architect has explicit (non-UML) elements to specify provided/required interfaces, independent of the actual\n"
	                + "port type. If there is a single such provided/required interface modeled, and the actual port type is unset, then this interface is\n"
	                + "loaded as port type be the SYVILIA EA-Bridge.\n"
	                + "\n"
	                + "This option specifies, whether the conjugated flag should also affect such a single provided/required interface or not (default case).";
	
	/**
	 * Only a key and a Boolean default remain for this flag, with no label or tooltip. The
	 * choice-based UML_LOADING_STATISTICS option below covers the same reporting.
	 */
	@Deprecated
	String UML_LOADING_STATISTICS_AS_INFO_STATUS_KEY = "UML_LOADING_STATISTICS_AS_INFO_STATUS";
	@Deprecated
	Boolean UML_LOADING_STATISTICS_AS_INFO_STATUS_VALUE = IEAUMLLoadOptions.UML_LOADING_STATISTICS_AS_INFO_STATUS_DEFAULT;

	/**
	 * Unlike the flags, this option's default is a String rather than a Boolean, because its
	 * values come from the rows of UML_LOADING_STATISTICS_OPTIONS.
	 */
	String UML_LOADING_STATISTICS_KEY = "UML_LOADING_STATISTICS";
	String UML_LOADING_STATISTICS_VALUE = "";
	String UML_LOADING_STATISTICS_NAME = "Report model loading statistics";
	/**
	 * Each row is {display label, stored value}. For example, choosing "into console (System.out)"
	 * stores "UML_LOADING_STATISTICS_CONSOLE". The first entry is always the label and the second
	 * the value, so new rows must keep that order.
	 */
	String[][] UML_LOADING_STATISTICS_OPTIONS = {
			{"as info status to Eclipse log", "UML_LOADING_STATISTICS_STATUS"},
			{"into console (System.out)", "UML_LOADING_STATISTICS_CONSOLE"},
			{"into ResourceSet options map", "UML_LOADING_STATISTICS_OPTIONS_MAP"}};
	String UML_LOADING_STATISTICS_TOOLTIP = "The SYVILIA EA-Bridge reports loading statistics either as an info status\nto the Eclipse log, to the console, and/or into the resource set options map.";

	String UML_LOAD_WARNING_SLOW_EXTENSIONS_KEY = "UML_LOAD_WARNING_SLOW_EXTENSIONS";
	Boolean UML_LOAD_WARNING_SLOW_EXTENSIONS_VALUE = IEAUMLLoadOptions.UML_LOAD_WARNING_SLOW_EXTENSIONS_DEFAULT;
	String UML_LOAD_WARNING_SLOW_EXTENSIONS_NAME = "Report slow loading EA-Bridge extensions as warnings to Eclipse log";
	String UML_LOAD_WARNING_SLOW_EXTENSIONS_TOOLTIP = "With this option, the SYVILIA EA-Bridge reports slow loading extensions as warnings\nto the Eclipse log (or to the console, if the Eclipse log is not available).";

	String UML_LOAD_CONCURRENT_THREADS_KEY = "UML_LOAD_CONCURRENT_THREADS";
	/**
	 * Converted to a String because the choice values below are strings. The default appears among
	 * the offered choices only if IEAUMLLoadOptions.UML_LOAD_CONCURRENT_THREADS_DEFAULT is 1, 2, 4
	 * or 8.
	 */
	String UML_LOAD_CONCURRENT_THREADS_VALUE = String.valueOf(IEAUMLLoadOptions.UML_LOAD_CONCURRENT_THREADS_DEFAULT);
	String UML_LOAD_CONCURRENT_THREADS_NAME = "Load data in <n> concurrent threads";
	/**
	 * Label and stored value are the same digit text in every row. The stored value is a string of
	 * the thread count, e.g. "4".
	 */
	String[][] UML_LOAD_CONCURRENT_THREADS_OPTIONS = {
			{"1", "1"},
			{"2", "2"},
			{"4", "4"},
			{"8", "8"}};
	String UML_LOAD_CONCURRENT_THREADS_TOOLTIP = "With this option, the SYVILIA EA-Bridge loads data from the database concurrently in <n> threads.\nThis typically results in better performance on large and slightly worse performance on small models.";

	String UML_SHOW_HIDDEN_PACKAGES_KEY = "UML_SHOW_HIDDEN_PACKAGES";
	Boolean UML_SHOW_HIDDEN_PACKAGES_VALUE = IEAUMLLoadOptions.UML_SHOW_HIDDEN_PACKAGES_DEFAULT;
	String UML_SHOW_HIDDEN_PACKAGES_NAME = "Show hidden packages";
	String UML_SHOW_HIDDEN_PACKAGES_TOOLTIP = "If this option is enabled, UML packages that have the tagged value EABridge-hidePackage set to 'true' are not\nloaded by the SYVILIA EA-Bridge.\nPlease note that this could lead to inconsistent models, e.g. if the hidden package contains cross-reference targets.";

	/**
	 * The interactions, state machines and activities options share the same tooltip wording,
	 * differing only in the element kind named in the last line. Edits to one tooltip usually
	 * belong in all three.
	 */
	String UML_SUPPORT_INTERACTIONS_KEY = "UML_SUPPORT_INTERACTIONS";
	Boolean UML_SUPPORT_INTERACTIONS_VALUE = IEAUMLLoadOptions.UML_SUPPORT_INTERACTIONS_DEFAULT;
	String UML_SUPPORT_INTERACTIONS_NAME = "Support for UML interactions";
	String UML_SUPPORT_INTERACTIONS_TOOLTIP = "Most use cases of the EA-Bridge does not involve behavioral aspects of the UML model, but mostly structural parts."
			+ "To avoid validation errors or incomplete models (e.g. the behavioral concept is not yet fully implemented),\n"
			+ "especially because the EA may not save UML standard compatible behavioral modeling parts,\n"
			+ "interactions may be excluded when loading and/or saving EA models.";

	String UML_SUPPORT_STATE_MACHINES_KEY = "UML_SUPPORT_STATE_MACHINES";
	Boolean UML_SUPPORT_STATE_MACHINES_VALUE = IEAUMLLoadOptions.UML_SUPPORT_STATE_MACHINES_DEFAULT;
	String UML_SUPPORT_STATE_MACHINES_NAME = "Support for UML state machines";
	String UML_SUPPORT_STATE_MACHINES_TOOLTIP = "Most use cases of the EA-Bridge does not involve behavioral aspects of the UML model, but mostly structural parts."
			+ "To avoid validation errors or incomplete models (e.g. the behavioral concept is not yet fully implemented),\n"
			+ "especially because the EA may not save UML standard compatible behavioral modeling parts,\n"
			+ "state machines may be excluded when loading and/or saving EA models.";

	String UML_SUPPORT_ACTIVITIES_KEY = "UML_SUPPORT_ACTIVITIES";
	Boolean UML_SUPPORT_ACTIVITIES_VALUE = IEAUMLLoadOptions.UML_SUPPORT_ACTIVITIES_DEFAULT;
	String UML_SUPPORT_ACTIVITIES_NAME = "Support for UML activities";
	String UML_SUPPORT_ACTIVITIES_TOOLTIP = "Most use cases of the EA-Bridge does not involve behavioral aspects of the UML model, but mostly structural parts."
			+ "To avoid validation errors or incomplete models (e.g. the behavioral concept is not yet fully implemented),\n"
			+ "especially because the EA may not save UML standard compatible behavioral modeling parts,\n"
			+ "activities may be excluded when loading and/or saving EA models.";

	/**
	 * Boolean default for whether stereotyped elements with unresolved profiles produce load
	 * errors, as the tooltip describes.
	 */
	String UML_IGNORE_UNKNOWN_PROFILES_KEY = "UML_IGNORE_UNKNOWN_PROFILES";
	Boolean UML_IGNORE_UNKNOWN_PROFILES_VALUE = IEAUMLLoadOptions.UML_IGNORE_UNKNOWN_PROFILES_DEFAULT;
	String UML_IGNORE_UNKNOWN_PROFILES_NAME = "Ignore unknown profiles";
	String UML_IGNORE_UNKNOWN_PROFILES_TOOLTIP = "If this option is disabled, load errors will be created for all stereotyped elements whose profiles\nare not found. See help pages about how to load UML profiles in Eclipse.";

	/**
	 * Start of the profile lookup options. Each place to search (same resource, same folder, same
	 * project, registered Eclipse profiles, custom MDG path list, AppData, EA install folder) has
	 * its own flag. The "_AS_XML" variants concern EA profiles stored as XML, and the others
	 * concern UML profile files. These constants do not fix a search order.
	 */
	String UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML_KEY = "UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML";
	Boolean UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML_VALUE = IEAUMLLoadOptions.UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML_DEFAULT;
	String UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML_NAME = "Search for EA profiles (XML) within the same resource";
	String UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML_TOOLTIP = "If this option is enabled, profiles residing as XML entities within the same resource (eap-file) will be considered.";

	String UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_KEY = "UML_PROFILE_LOOKUP_IN_SAME_RESOURCE";
	Boolean UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_VALUE = IEAUMLLoadOptions.UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_DEFAULT;
	String UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_NAME = "Search for UML profiles in same resource";
	String UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_TOOLTIP = "If this option is enabled, profiles in the same resource (eap-file) will be considered.";

	String UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML_KEY = "UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML";
	Boolean UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML_VALUE = IEAUMLLoadOptions.UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML_DEFAULT;
	String UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML_NAME = "Search for EA profiles (XML) in files in same folder";
	/**
	 * The "\t" indents the extension list on its own tooltip line. The tooltip states that
	 * same-folder files are searched before other files of the workspace project.
	 */
	String UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML_TOOLTIP = "If this option is enabled, files in the same folder of the eap-file with extension \n"
			+ "\t'.xml'\n"
			+ "are searched (before those that are located elsewhere in the same workspace project).\n\n"
			+ "If multiple matching profiles are found, a warning is reported and the first one is used.";

	String UML_PROFILE_LOOKUP_IN_SAME_FOLDER_KEY = "UML_PROFILE_LOOKUP_IN_SAME_FOLDER";
	Boolean UML_PROFILE_LOOKUP_IN_SAME_FOLDER_VALUE = IEAUMLLoadOptions.UML_PROFILE_LOOKUP_IN_SAME_FOLDER_DEFAULT;
	String UML_PROFILE_LOOKUP_IN_SAME_FOLDER_NAME = "Search for UML profiles in *.profile.eap / *.uml files in same folder";
	/**
	 * The same layout as the XML variant, but it lists the two profile file extensions on the
	 * indented line.
	 */
	String UML_PROFILE_LOOKUP_IN_SAME_FOLDER_TOOLTIP = "If this option is enabled, files in the same folder of the eap-file with extension \n"
			+ "\t'.profile.eap' and '.profile.uml'\n"
			+ "are searched (before those that are located elsewhere in the same workspace project).\n\n"
			+ "If multiple matching profiles are found, a warning is reported and the first one is used.";

	String UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML_KEY = "UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML";
	Boolean UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML_VALUE = IEAUMLLoadOptions.UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML_DEFAULT;
	String UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML_NAME = "Search for EA profiles (XML) in files in the enclosing Eclipse project";
	String UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML_TOOLTIP = "If this option is enabled, files with extension \n"
			+ "\t'.xml'\n"
			+ "are searched in the enclosing Eclipse project of the eap-file for defined profiles.\n"
			+ "If multiple matching profiles are found, a warning is reported and the first one is used.";

	String UML_PROFILE_LOOKUP_IN_SAME_PROJECT_KEY = "UML_PROFILE_LOOKUP_IN_SAME_PROJECT";
	Boolean UML_PROFILE_LOOKUP_IN_SAME_PROJECT_VALUE = IEAUMLLoadOptions.UML_PROFILE_LOOKUP_IN_SAME_PROJECT_DEFAULT;
	String UML_PROFILE_LOOKUP_IN_SAME_PROJECT_NAME = "Search for UML profiles in *.profile.eap / *.uml in the enclosing Eclipse project";
	/**
	 * Only the project-wide tooltips describe the search within the enclosing project. This one
	 * adds that no ordering applies there.
	 */
	String UML_PROFILE_LOOKUP_IN_SAME_PROJECT_TOOLTIP = "If this option is enabled, files with extension \n"
			+ "\t'.profile.eap' and '.profile.uml'\n"
			+ "are searched in the enclosing Eclipse project of the eap-file for defined profiles.\n"
			+ "There is no special search order in this case.\n"
			+ "If multiple matching profiles are found, a warning is reported and the first one is used.";

	String UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_KEY = "UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES";
	Boolean UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_VALUE = IEAUMLLoadOptions.UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_DEFAULT;
	String UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_NAME = "Search for registered Eclipse UML profiles";
	String UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_TOOLTIP = "If this option is enabled, registered profiles from Eclipse plugins are considered.";

	String UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST_KEY = "UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST";
	Boolean UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST_VALUE = IEAUMLLoadOptions.UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST_DEFAULT;
	String UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST_NAME = "Search for EA profiles (XML) in custom 'MDG Technologies path' list";
	/**
	 * Refers to the path entries configured in Enterprise Architect, not paths stored among these
	 * preferences.
	 */
	String UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST_TOOLTIP = "If this option is enabled, profiles contained in XML-Files that are located within one of the users path entries entered in Enterprise Architect are searched.";

	String UML_PROFILE_LOOKUP_IN_APPDATA_KEY = "UML_PROFILE_LOOKUP_IN_APPDATA";
	Boolean UML_PROFILE_LOOKUP_IN_APPDATA_VALUE = IEAUMLLoadOptions.UML_PROFILE_LOOKUP_IN_APPDATA_DEFAULT;
	String UML_PROFILE_LOOKUP_IN_APPDATA_NAME = "Search for EA profiles (XML) in user AppData subfolder";
	/**
	 * The tooltip names the APPDATA environment variable as the base directory of the
	 * "MDGTechnologies" subfolder.
	 */
	String UML_PROFILE_LOOKUP_IN_APPDATA_TOOLTIP = "If this option is enabled, profile stored in XML-Files within the subdirectory \"MDGTechnologies\" of the users application directory (known by APPDATA) are searched.";

	String UML_PROFILE_LOOKUP_IN_INSTALLPATH_KEY = "UML_PROFILE_LOOKUP_IN_INSTALLPATH";
	Boolean UML_PROFILE_LOOKUP_IN_INSTALLPATH_VALUE = IEAUMLLoadOptions.UML_PROFILE_LOOKUP_IN_INSTALLPATH_DEFAULT;
	String UML_PROFILE_LOOKUP_IN_INSTALLPATH_NAME = "Search for EA profiles (XML) in EA installation subfolder 'MDGTechnologies'";
	String UML_PROFILE_LOOKUP_IN_INSTALLPATH_TOOLTIP = "If this option is enabled, profile stored in XML-Files within the subdirectory 'MDGTechnologies' of the installation directory of Enterprise Architect are searched.";

	/**
	 * A single shared converter instance, created once when the interface is initialized. It keeps
	 * no state besides its suffix constant, so sharing it across callers and threads has no
	 * ordering needs.
	 */
	IExtensionLabelToKeyConverter LABEL_TO_KEY_CONVERTER = new IExtensionLabelToKeyConverter() {
		//suffix appended to every converted label
		String EXTENSION_KEY_SUFFIX = "_key";
		@Override
		public String convert(String label) {
			// Null and empty labels are returned as they are, without the suffix, so an empty
			// label never becomes "_key".
			if (label == null || label.isEmpty()) {
				return label;
			}
			//replace all unvalid chars by an underscore 
			String result = label.replaceAll("[^a-zA-Z0-9_\\-\\.]", "_");
			// Same result as result + EXTENSION_KEY_SUFFIX.
			return new StringBuilder(result)
				.append(EXTENSION_KEY_SUFFIX)
				.toString();
		}

	};
	/**
	 * Nested member interface, implicitly public and static. It is usable in the field above
	 * although declared after it, since member types are in scope in the whole interface body.
	 * With a single abstract method, it can also be implemented by a lambda.
	 */
	interface IExtensionLabelToKeyConverter{
		String convert(String label);
	}
}
