/*
 * Defines the preference keys and default values that configure loading a UML model from EA. Each
 * option pairs a String key with a typed default: most defaults are Boolean, one is an Integer
 * thread count, and the statistics setting is a String. EA_UML_PREFERENCES_NODE names the
 * preference node that holds these keys. Some profile lookup defaults come from
 * EABridgeUMLActivator.IS_WINDOWS, so they are fixed when the interface is initialized rather than
 * at compile time.
 */
package com.syvilia.bridges.ea.uml;

import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;

/**
 * stores all possible options to configure the loading of the UML model from EA into the UML2 Tools.
 * 
 */
public interface IEAUMLLoadOptions {

	// options as node of preferences store
	public static final String EA_UML_PREFERENCES_NODE = "com.syvilia.bridges.ea.uml"; //$NON-NLS-1$

	/**
	 * The stored key string drops the word IGNORE that the constant name carries. Saved values
	 * live under the string, so renaming the constant is harmless, but editing the string changes
	 * which stored value is found.
	 */
	public static final String UML_IGNORE_PRIMITIVE_TYPE_CASE = "UML_PRIMITIVE_TYPE_CASE"; //$NON-NLS-1$
	/**
	 * Defaults are Boolean objects, not primitives, so each one is the shared Boolean.TRUE or
	 * Boolean.FALSE instance.
	 */
	public static final Boolean UML_IGNORE_PRIMITIVE_TYPE_CASE_DEFAULT = Boolean.FALSE;

	/**
	 * Here too the key string differs from the constant name: the value is stored under
	 * UML_ASSOCIATION_ENDS_AT_ASSOCIATION.
	 */
	public static final String UML_ASSOCIATION_OWNS_ENDS = "UML_ASSOCIATION_ENDS_AT_ASSOCIATION"; //$NON-NLS-1$
	public static final Boolean UML_ASSOCIATION_OWNS_ENDS_DEFAULT = Boolean.FALSE;

	public static final String UML_SHOW_HIDDEN_PACKAGES  = "UML_SHOW_HIDDEN_PACKAGES"; //$NON-NLS-1$
	public static final Boolean UML_SHOW_HIDDEN_PACKAGES_DEFAULT = Boolean.FALSE;

	/**
	 * Interactions, state machines and activities default to TRUE, unlike the three flags above.
	 */
	public static final String UML_SUPPORT_INTERACTIONS  = "UML_SUPPORT_INTERACTIONS"; //$NON-NLS-1$
	public static final Boolean UML_SUPPORT_INTERACTIONS_DEFAULT = Boolean.TRUE;

	public static final String UML_SUPPORT_STATE_MACHINES  = "UML_SUPPORT_STATE_MACHINES"; //$NON-NLS-1$
	public static final Boolean UML_SUPPORT_STATE_MACHINES_DEFAULT = Boolean.TRUE;

	public static final String UML_SUPPORT_ACTIVITIES = "UML_SUPPORT_ACTIVITIES"; //$NON-NLS-1$
	public static final Boolean UML_SUPPORT_ACTIVITIES_DEFAULT = Boolean.TRUE;

	public static final String UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED = "UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED"; //$NON-NLS-1$
	public static final Boolean UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED_DEFAULT = Boolean.TRUE;

	public static final String UML_PORT_ADD_EXPOSED_INTERFACES = "UML_PORT_ADD_EXPOSED_INTERFACES"; //$NON-NLS-1$
	public static final Boolean UML_PORT_ADD_EXPOSED_INTERFACES_DEFAULT = Boolean.FALSE;

	// Deprecated options
	@Deprecated
	public static final String UML_LOADING_STATISTICS_AS_INFO_STATUS = "UML_LOADING_STATISTICS_AS_INFO_STATUS"; //$NON-NLS-1$
	@Deprecated
	public static final Boolean UML_LOADING_STATISTICS_AS_INFO_STATUS_DEFAULT = Boolean.FALSE;

	/**
	 * This key has no Boolean default. Its default is the String UML_LOADING_STATISTICS_DEFAULT,
	 * so the setting is handled as text.
	 */
	public static final String UML_LOADING_STATISTICS = "UML_LOADING_STATISTICS"; //$NON-NLS-1$

	/**
	 * No default constant accompanies this key.
	 */
	public static final String UML_LOADING_STATISTICS_OPTIONS_MAP = "UML_LOADING_STATISTICS_OPTIONS_MAP"; //$NON-NLS-1$

	/**
	 * These two keys have no default constants of their own.
	 */
	public static final String UML_LOADING_STATISTICS_CONSOLE = "UML_LOADING_STATISTICS_CONSOLE"; //$NON-NLS-1$
	public static final String UML_LOADING_STATISTICS_STATUS = "UML_LOADING_STATISTICS_STATUS"; //$NON-NLS-1$
	public static final String UML_LOADING_STATISTICS_DEFAULT = ""; //$NON-NLS-1$

	public static final String UML_LOAD_WARNING_SLOW_EXTENSIONS  = "UML_LOAD_WARNING_SLOW_EXTENSIONS"; //$NON-NLS-1$
	public static final Boolean UML_LOAD_WARNING_SLOW_EXTENSIONS_DEFAULT = Boolean.TRUE;

	public static final String UML_LOAD_CONCURRENT_THREADS = "UML_LOAD_CONCURRENT_THREADS"; //$NON-NLS-1$
	/**
	 * The only numeric option, with an Integer default of 1.
	 */
	public static final Integer UML_LOAD_CONCURRENT_THREADS_DEFAULT = 1;

	public static final String UML_IGNORE_UNKNOWN_PROFILES = "UML_IGNORE_UNKNOWN_PROFILES"; //$NON-NLS-1$
	public static final Boolean UML_IGNORE_UNKNOWN_PROFILES_DEFAULT = Boolean.TRUE;

	/**
	 * Profile lookup options come in three pairs: same resource, same folder and same project,
	 * each with and without an _AS_XML suffix. Of these six, only this first one defaults to TRUE.
	 */
	public static final String UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML = "UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML_DEFAULT = Boolean.TRUE;
	public static final String UML_PROFILE_LOOKUP_IN_SAME_RESOURCE = "UML_PROFILE_LOOKUP_IN_SAME_RESOURCE"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_DEFAULT = Boolean.FALSE;
	public static final String UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML = "UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML_DEFAULT = Boolean.FALSE;
	public static final String UML_PROFILE_LOOKUP_IN_SAME_FOLDER = "UML_PROFILE_LOOKUP_IN_SAME_FOLDER"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_FOLDER_DEFAULT = Boolean.FALSE;
	public static final String UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML = "UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML_DEFAULT = Boolean.FALSE;
	public static final String UML_PROFILE_LOOKUP_IN_SAME_PROJECT = "UML_PROFILE_LOOKUP_IN_SAME_PROJECT"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_SAME_PROJECT_DEFAULT = Boolean.FALSE;
	public static final String UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST = "UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST"; //$NON-NLS-1$
	/**
	 * These three defaults take the value of EABridgeUMLActivator.IS_WINDOWS once, when this
	 * interface is initialized. They are TRUE only where that flag is true, and being final they
	 * keep that value for the rest of the run.
	 */
	public static final Boolean UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST_DEFAULT = EABridgeUMLActivator.IS_WINDOWS;
	public static final String UML_PROFILE_LOOKUP_IN_APPDATA = "UML_PROFILE_LOOKUP_IN_APPDATA"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_APPDATA_DEFAULT = EABridgeUMLActivator.IS_WINDOWS;
	public static final String UML_PROFILE_LOOKUP_IN_INSTALLPATH = "UML_PROFILE_LOOKUP_IN_INSTALLPATH"; //$NON-NLS-1$
	public static final Boolean UML_PROFILE_LOOKUP_IN_INSTALLPATH_DEFAULT = EABridgeUMLActivator.IS_WINDOWS;
	public static final String UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES = "UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES"; //$NON-NLS-1$
	/**
	 * Defaults to TRUE on every platform, unlike the three options above.
	 */
	public static final Boolean UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_DEFAULT = Boolean.TRUE;

	/**
	 * Deprecated in the same way as the statistics flag: each use of the key or its default draws
	 * a compiler warning.
	 */
	@Deprecated
	public static final String UML_EXTEND_TAGGED_VALUE_LENGTH = "UML_EXTEND_TAGGED_VALUE_LENGTH"; //$NON-NLS-1$
	@Deprecated
	public static final Boolean UML_EXTEND_TAGGED_VALUE_LENGTH_DEFAULT = Boolean.FALSE;

	/**
	 * The UML Primitive Type Library, to be used instead of the standard UML Primitive Type Library from the meta model.
	 */
	public static final String UML_PRIMITIVE_TYPE_LIBRARY = "UML_PRIMITIVE_TYPE_LIBRARY"; //$NON-NLS-1$

	/**
	 * Unlike the other keys, this value is the plug-in id from EA_UML_PREFERENCES_NODE plus one
	 * further segment. That is the qualified form of an extension point id, not an option key.
	 */
	public static final String UML_LOAD_EXTENSION = "com.syvilia.bridges.ea.uml.elementContributor"; //$NON-NLS-1$

}
