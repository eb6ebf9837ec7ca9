package com.syvilia.bridges.ea.uml;

import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;

/**
 * Option constants for the EA UML Resource
 */
public interface IEAUMLLoadOptions {

	/** Preferences node key for EA UML and profile preferences */
	public static final String EA_UML_PREFERENCES_NODE = "com.syvilia.bridges.ea.uml"; //$NON-NLS-1$

	/**
	 * UML Loading Primitive Types e.g. for case insensitive names.
	 * DEFAULT: false.
	 */
	public static final String UML_IGNORE_PRIMITIVE_TYPE_CASE = "UML_PRIMITIVE_TYPE_CASE"; //$NON-NLS-1$
	/**
	 * The option key string differs from the constant name. Lookups use the string, so the
	 * constant may be renamed freely, but changing the string stops matching values stored under
	 * the old key. String keys are compile-time constants and are inlined into callers, so callers
	 * must be recompiled when a key changes.
	 */
	public static final Boolean UML_IGNORE_PRIMITIVE_TYPE_CASE_DEFAULT = false;

	/**
	 * UML Loading Associations
	 * DEFAULT: false.
	 */
	public static final String UML_ASSOCIATION_OWNS_ENDS = "UML_ASSOCIATION_ENDS_AT_ASSOCIATION"; //$NON-NLS-1$
	/**
	 * The key again differs from the constant name. Boolean defaults are boxed values, not
	 * compile-time constants, so they are read at run time rather than inlined.
	 */
	public static final Boolean UML_ASSOCIATION_OWNS_ENDS_DEFAULT = false;

	/**
	 * UML Show hidden packages
	 * DEFAULT: false.
	 */
	public static final String UML_SHOW_HIDDEN_PACKAGES = "UML_SHOW_HIDDEN_PACKAGES"; //$NON-NLS-1$
	public static final Boolean UML_SHOW_HIDDEN_PACKAGES_DEFAULT = false;

	/**
	 * UML Loading Interactions (e.g. Sequence Diagrams)
	 * DEFAULT: true.
	 */
	public static final String UML_SUPPORT_INTERACTIONS = "UML_SUPPORT_INTERACTIONS"; //$NON-NLS-1$
	public static final Boolean UML_SUPPORT_INTERACTIONS_DEFAULT = true;

	/**
	 * UML Loading State Machines
	 * DEFAULT: true.
	 */
	public static final String UML_SUPPORT_STATE_MACHINES = "UML_SUPPORT_STATE_MACHINES"; //$NON-NLS-1$
	public static final Boolean UML_SUPPORT_STATE_MACHINES_DEFAULT = true;

	/**
	 * UML Loading Activities
	 * DEFAULT: true.
	 */
	public static final String UML_SUPPORT_ACTIVITIES = "UML_SUPPORT_ACTIVITIES"; //$NON-NLS-1$
	public static final Boolean UML_SUPPORT_ACTIVITIES_DEFAULT = true;

	/**
	 * UML Loading Port Provided / Required Interfaces
	 * DEFAULT: true.
	 */
	public static final String UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED = "UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED"; //$NON-NLS-1$
	/**
	 * Unlike the other port option, this one defaults to true, so conjugation is ignored for port
	 * provided and required interfaces unless the option is set to false.
	 */
	public static final Boolean UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED_DEFAULT = true;

	/**
	 * UML Loading Port Add Exposed Interfaces
	 * DEFAULT: false.
	 */
	public static final String UML_PORT_ADD_EXPOSED_INTERFACES = "UML_PORT_ADD_EXPOSED_INTERFACES"; //$NON-NLS-1$
	public static final Boolean UML_PORT_ADD_EXPOSED_INTERFACES_DEFAULT = false;

	/**
	 * UML Loading Statistics Information as info level status.
	 * DEFAULT: false.
	 * 
	 * @deprecated replaced by {@link #UML_LOADING_STATISTICS_STATUS}
	 */
	@Deprecated
	public static final String UML_LOADING_STATISTICS_AS_INFO_STATUS = "UML_LOADING_STATISTICS_AS_INFO_STATUS"; //$NON-NLS-1$
	/**
	 * Kept only so that existing references still compile; UML_LOADING_STATISTICS with
	 * UML_LOADING_STATISTICS_STATUS takes its place.
	 */
	@Deprecated
	public static final Boolean UML_LOADING_STATISTICS_AS_INFO_STATUS_DEFAULT = false;

	/**
	 * UML Loading Statistics logging.
	 * DEFAULT: NONE. Display nothing, or combinations of:
	 * <li>CONSOLE: to the standard output console</li>
	 * <li>STATUS: via Eclipse status notification as log entry</li>
	 */
	public static final String UML_LOADING_STATISTICS = "UML_LOADING_STATISTICS"; //$NON-NLS-1$
	public static final String UML_LOADING_STATISTICS_OPTIONS_MAP = "UML_LOADING_STATISTICS_OPTIONS_MAP"; //$NON-NLS-1$
		/**
		 * The indented console and status constants are values of UML_LOADING_STATISTICS rather
		 * than option keys of their own, and per the description above they may be combined.
		 */
		public static final String UML_LOADING_STATISTICS_CONSOLE = "UML_LOADING_STATISTICS_CONSOLE"; //$NON-NLS-1$
		public static final String UML_LOADING_STATISTICS_STATUS = "UML_LOADING_STATISTICS_STATUS"; //$NON-NLS-1$
	public static final String UML_LOADING_STATISTICS_DEFAULT = ""; //$NON-NLS-1$

	/**
	 * UML Loading Warnings for slow extensions.
	 * DEFAULT: true.
	 */
	public static final String UML_LOAD_WARNING_SLOW_EXTENSIONS = "UML_LOAD_WARNING_SLOW_EXTENSIONS"; //$NON-NLS-1$
	public static final Boolean UML_LOAD_WARNING_SLOW_EXTENSIONS_DEFAULT = true;

	/**
	 * UML Loading Number of concurrent threads.
	 * DEFAULT: 1.
	 */
	public static final String UML_LOAD_CONCURRENT_THREADS = "UML_LOAD_CONCURRENT_THREADS"; //$NON-NLS-1$
	/**
	 * A default of one thread keeps loading single-threaded unless a larger count is given.
	 */
	public static final Integer UML_LOAD_CONCURRENT_THREADS_DEFAULT = 1;

	/**
	 * Preference to ignore unknown profiles silently.
	 * DEFAULT: true.
	 */
	public static final String UML_IGNORE_UNKNOWN_PROFILES = "UML_IGNORE_UNKNOWN_PROFILES"; //$NON-NLS-1$

	public static final Boolean UML_IGNORE_UNKNOWN_PROFILES_DEFAULT = true;

	/**
	 * Preference to lookup profiles also in the same EA databse used as the profile definitions.
	 * DEFAULT: true.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML = "UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML_DEFAULT = true;

	/**
	 * Preference to lookup profiles also in the same EA databse containing the actual model.
	 * DEFAULT: false.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_SAME_RESOURCE = "UML_PROFILE_LOOKUP_IN_SAME_RESOURCE"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_DEFAULT = false;

	/**
	 * Preference to lookup profiles in the same folder as the profile definitions.
	 * DEFAULT: false.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML = "UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML_DEFAULT = false;

	/**
	 * Preference to lookup profiles in the same folder as the actual model.
	 * DEFAULT: false.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_SAME_FOLDER = "UML_PROFILE_LOOKUP_IN_SAME_FOLDER"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_FOLDER_DEFAULT = false;

	/**
	 * Preference to lookup profiles in the same Eclipse project as the profile definitions.
	 * DEFAULT: false.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML = "UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML_DEFAULT = false;

	/**
	 * Preference to lookup profiles in same Eclipse project.
	 * DEFAULT: false.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_SAME_PROJECT = "UML_PROFILE_LOOKUP_IN_SAME_PROJECT"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_PROJECT_DEFAULT = false;

	/**
	 * Preference to lookup profiles in a custom list of profile search paths.
	 * DEFAULT: Windows: true, Others: false.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST = "UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST"; //$NON-NLS-1$
	/**
	 * These three defaults follow EABridgeUMLActivator.IS_WINDOWS. Since they are not compile-time
	 * constants, they are fixed once when this interface is initialized and cannot change later in
	 * the same JVM.
	 */
	public static final Boolean UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST_DEFAULT = EABridgeUMLActivator.IS_WINDOWS;

	/**
	 * Preference to lookup profiles in AppData.
	 * DEFAULT: Windows: true, Others: false.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_APPDATA = "UML_PROFILE_LOOKUP_IN_APPDATA"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_APPDATA_DEFAULT = EABridgeUMLActivator.IS_WINDOWS;

	/**
	 * Preference to lookup profiles in the EA installation path.
	 * DEFAULT: Windows: true, Others: false.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_INSTALLPATH = "UML_PROFILE_LOOKUP_IN_INSTALLPATH"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_INSTALLPATH_DEFAULT = EABridgeUMLActivator.IS_WINDOWS;

	/**
	 * Preference to lookup registered profiles in EA Registry.
	 * DEFAULT: true.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES = "UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_DEFAULT = true;

	/**
	 * Preference to extend Tagged Value length beyond EA limit.
	 * DEFAULT: false.
	 * 
	 * @deprecated replaced by {@link #UML_PRIMITIVE_TYPE_LIBRARY}
	 */
	@Deprecated
	public static final String UML_EXTEND_TAGGED_VALUE_LENGTH = "UML_EXTEND_TAGGED_VALUE_LENGTH"; //$NON-NLS-1$
	/**
	 * Deprecated together with its key; UML_PRIMITIVE_TYPE_LIBRARY has no default constant here.
	 */
	@Deprecated
	public static final Boolean UML_EXTEND_TAGGED_VALUE_LENGTH_DEFAULT = false;

	/** Preference to set primitive type library. */
	public static final String UML_PRIMITIVE_TYPE_LIBRARY = "UML_PRIMITIVE_TYPE_LIBRARY"; //$NON-NLS-1$
}
