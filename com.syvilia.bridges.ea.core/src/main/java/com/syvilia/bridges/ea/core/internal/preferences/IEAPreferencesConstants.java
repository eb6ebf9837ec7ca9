/*
 * Defines preference keys, default values, display names and tooltips for the bridge's options,
 * mostly as one group of four constants per option. Several defaults are copied from EAResource
 * option defaults, so preference defaults match the resource's own. As interface fields they are
 * implicitly public static final, and EAPreferencesInitializer implements the interface to use
 * them unqualified.
 */
package com.syvilia.bridges.ea.core.internal.preferences;

import com.syvilia.bridges.ea.core.EAResource;

/*
 * a collection of all EA-Bridge preferences options (with no dependencies to UI-elements) 
 */
public interface IEAPreferencesConstants {

	/**
	 * Same string as the core bundle id; the initializer opens the default scope node under this
	 * name.
	 */
	String EA_PREFERENCES_NODE = "com.syvilia.bridges.ea.core";
	/**
	 * Help paths start with a documentation bundle id and end in a page anchor.
	 */
	String EA_PREFERENCES_HELP_LINK = "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#Preferences";
	String EA_PREFERENCES_DB_HELP_LINK = "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#EA_Models_in_a_Remote_Database";
	String EA_PREFERENCES_DEV_HELP_LINK = "/com.syvilia.bridges.ea.dev.doc/doc/dev/dev.html#Experimental_Features";

	String ACTIVATE_REFRESH_KEY 			= "autorefresh.activation";
	/**
	 * A literal default rather than an EAResource constant; the initializer writes it with
	 * putBoolean.
	 */
	boolean ACTIVATE_REFRESH_DEFAULT_VALUE 	= true;
	String ACTIVATE_REFRESH_NAME 			= "Refresh EAP files on window activation in case they are modified";
	String ACTIVATE_REFRESH_TOOLTIP =
			"When EAP files are modified externally, e.g. by the EA, then the workspace file is refreshed."
			+ "\n"
			+ "The default UML editor, for instance, performs a model reload based on that event."
			+ "\n"
			+ "Other clients may react differently.";

	String RELOAD_ONLY_ON_HASH_CHANGE_KEY 			= "OPTION_RELOAD_ONLY_ON_HASH_CHANGE";
	/**
	 * Boxed Boolean copied from EAResource; putBoolean in the initializer unboxes it, as it does
	 * for the three error-handling defaults below.
	 */
	Boolean RELOAD_ONLY_ON_HASH_CHANGE_VALUE 		= EAResource.OPTION_RELOAD_ONLY_ON_HASH_CHANGE_DEFAULT;
	String RELOAD_ONLY_ON_HASH_CHANGE_NAME 	= "Reload model only on hash change (details in tooltip)";
	String RELOAD_ONLY_ON_HASH_CHANGE_TOOLTIP =
			"If a model is loaded with the EA-Bridge and in the meantime it is externally modified,"
			+ "\n"
			+ "e.g. with the Enterprise Architect, then the workspace file is refreshed. This causes the"
			+ "\n"
			+ "entire model to be reloaded which might be a time-consuming task for big models."
			+ "\n"
			+ "This option enables a data hash calculation on load which is stored together with the loaded model."
			+ "\n"
			+ "As soon as an external file refresh is triggered, the data hash is re-calculated and only if it"
			+ "\n"
			+ "differs (which means that relevant data was modified), the model is re-loaded. Otherwise the loaded"
			+ "\n"
			+ "model is untouched."
			+ "\n"
			+ "Please keep in mind that hash calculation produces a slight overhead (typically less than 1 second)"
			+ "\n"
			+ "to model loading and saving. This is why the option is disabled by default.";

	String DEFAULT_LANGUAGE_KEY 			= "language.default";
	String DEFAULT_LANGUAGE_DEFAULT_VALUE 	= "<none>";
	String DEFAULT_LANGUAGE_NAME 			= "Default EA code engineering language for new eap-files";
	String DEFAULT_LANGUAGE_TOOLTIP = 
			"The default EA code engineering language is used for all newly added elements in EA.";

	String READ_ONLY_KEY 					= "OPTION_READONLY";
	/**
	 * Copied from EAResource so the preference default equals the resource option's default.
	 */
	boolean READ_ONLY_DEFAULT_VALUE			= EAResource.OPTION_READONLY_DEFAULT;
	String READ_ONLY_NAME					= "Open EA models read-only (write access is limited! see help for details)";
	/**
	 * An alternate label for the same read-only option, for the trial case.
	 */
	String READ_ONLY_NAME_TRIAL				= "Open EA models read-only (this cannot be disabled in trial version)";
	String READ_ONLY_TOOLTIP =
			"In read-only mode, EA models cannot be modified."
			+ "\n"
			+ "Any changes made to the loaded model are not written to the database."
			+ "\n"
			+ "Especially changes made with the default UML editor may not be stored properly."
			+ "\n"
			+ "Programmatically changing the model, e.g. for model transformations, works quite well.";

	/**
	 * A prefix, not a complete key: the initializer appends each driver name to it, giving one key
	 * per driver.
	 */
	String DATABASE_DRIVERS_KEY = "database.driver.";
	String DATABASE_DRIVER_SEPARATOR = ":::";

	/**
	 * Unlike the other keys, this one is fully qualified with the bundle id; the initializer
	 * stores a provider label under it, not a GUID.
	 */
	String GUID_PROVIDER_KEY			 = "com.syvilia.bridges.ea.core.guidProvider";
	String GUID_PROVIDER_NAME			 = "GUID Provider:";
	String GUID_PROVIDER_TOOLTIP =
			"Each element in EA has a globally unique identifier (GUID)."
			+ "\n"
			+ "When creating new model elements, a GUID must be provided."
			+ "\n"
			+ "The default GUID provider uses the same pattern as the EA does, e.g.: \"{ff1040a3-bd42-4ccf-bf4c-86450854d652}\"";

	String TAGGED_VALUE_NOTES_KEY						= "TAGGED_VALUE_NOTES";
	/**
	 * Like the refresh option, this default is a literal here rather than an EAResource constant.
	 */
	boolean TAGGED_VALUE_NOTES_DEFAULT_VALUE			= true;
	String TAGGED_VALUE_NOTES_NAME 		= "Load Tagged Value Notes";
	String TAGGED_VALUE_NOTES_TOOLTIP =
			"If enabled, then tagged value notes will be loaded into a separate EAnnotation with source 'TaggedValueNotes'."
			+ "\n"
			+ "The key will be the same as in the EAnnotation which contains the actual values.";

	String DUPLICATE_TAGGED_VALUE_KEYS_KEY 					= "DUPLICATE_TAGGED_VALUE_KEYS";
	boolean DUPLICATE_TAGGED_VALUE_KEYS_DEFAULT_VALUE 		= EAResource.OPTION_DUPLICATE_TAGGED_VALUE_KEYS_DEFAULT;
	String DUPLICATE_TAGGED_VALUE_KEYS_NAME 				= "Allow loading tagged values with duplicate keys";
	String DUPLICATE_TAGGED_VALUE_KEYS_TOOLTIP =
			"Please note that tagged values are loaded as EAnnotations and entries with duplicate keys"
			+ "\n"
			+ "is technically possible but may be reported as validation errors.";

	String ABORT_ON_FIRST_ERROR_KEY 	= "OPTION_ABORT_ON_FIRST_ERROR";
	Boolean ABORT_ON_FIRST_ERROR_VALUE 	= EAResource.OPTION_ABORT_ON_FIRST_ERROR_DEFAULT;
	String ABORT_ON_FIRST_ERROR_NAME 	= "Abort on first error (use with caution!)";
	String ABORT_ON_FIRST_ERROR_TOOLTIP =
			"This option specifies how to handle loading and saving errors in case of invalid EA models,"
			+ "\n"
			+ "e.g. maliciously formatted integer values (like multiplicities) or invalid type references."
			+ "\n"
			+ "If this option is enabled, loading/saving aborts on the first error and an exception is thrown."
			+ "\n"
			+ "Please note that the processed model may be inconsistent in case an error occurs!";

	String REPORT_ERROR_TO_ERROR_LOG_KEY  			= "OPTION_REPORT_TO_ERROR_LOG";
	Boolean REPORT_ERROR_TO_ERROR_LOG_VALUE  		= EAResource.OPTION_REPORT_TO_ERROR_LOG_DEFAULT;
	String REPORT_ERROR_TO_ERROR_LOG_NAME 			= "Report errors to Eclipse Error Log";
	/**
	 * Per this text, the error-log and marker options only take effect while abort-on-first-error
	 * is off.
	 */
	String REPORT_ERROR_TO_ERROR_LOG_TOOLTIP =
			"If this option is set and 'abort on first error' is false (which is the default case),"
			+ "\n"
			+ "all loading and saving errors are reported to the Eclipse Error Log and shown in the UI via the ErrorLog view.";

	String REPORT_ERROR_AS_RESOURCE_MARKER_KEY 	= "OPTION_REPORT_AS_RESOURCE_MARKERS";
	Boolean REPORT_ERROR_AS_RESOURCE_MARKER_VALUE = EAResource.OPTION_REPORT_AS_RESOURCE_MARKERS_DEFAULT;
	String REPORT_ERROR_AS_RESOURCE_MARKER_NAME = "Report loading errors as Resource markers for the eap-file";
	String REPORT_ERROR_AS_RESOURCE_MARKER_TOOLTIP =
			"If this option is set and 'abort on first error' is false (which is the default case),"
			+ "\n"
			+ "all loading errors (saving errors are excluded here) are reported as resource markers at the eap-file."
			+ "\n"
			+ "These error markers are shown in the UI via the Problems view.";
}
