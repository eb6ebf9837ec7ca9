package com.syvilia.bridges.ea.uml;

import java.util.Collections;
import java.util.HashSet;

/**
 * Collection of constants with EA UML semantics.
 */
public interface IEAUMLConstants {

	/** the plugin ID of the EA UML factory */
	public static final String UML_FACTORY_ID = "com.syvilia.bridges.ea.uml"; //$NON-NLS-1$

	/** the content type extension points ID of the EA UML factory */
	public static final String CONTENT_TYPE = "com.syvilia.bridges.ea.uml"; //$NON-NLS-1$

	/** EA data types library database file extension */
	public static final String EA_DATATYPES_FILE_EXTENSION = "library.eap"; //$NON-NLS-1$

	/** EA UML Profile database file extension */
	public static final String EA_PROFILE_FILE_EXTENSION = "profile.eap"; //$NON-NLS-1$

	/** EA UML internal Profile database file extension */
	public static final String EA_INTERNAL_PROFILE_FILE_EXTENSION = "t_stereotypes.profile.eap"; //$NON-NLS-1$

	/** URI of the SysML 1.4 Profile */
	public static final String EA_PROFILE_SYSML_14_URI = "platform:/plugin/com.syvilia.bridges.ea.uml.sysml/profiles/SysML_1.4.profile.uml"; //$NON-NLS-1$

	/** URI of the SysML 1.3 Profile */
	public static final String EA_PROFILE_SYSML_13_URI = "platform:/plugin/com.syvilia.bridges.ea.uml.sysml/profiles/SysML_1.3.profile.uml"; //$NON-NLS-1$

	/** URI of the SysML 1.2 Profile */
	public static final String EA_PROFILE_SYSML_12_URI = "platform:/plugin/com.syvilia.bridges.ea.uml.sysml/profiles/SysML_1.2.profile.uml"; //$NON-NLS-1$

	/** URI of the SysML 1.1 Profile */
	public static final String EA_PROFILE_SYSML_11_URI = "platform:/plugin/com.syvilia.bridges.ea.uml.sysml/profiles/SysML_1.1.profile.uml"; //$NON-NLS-1$

	/** Marker type for EA UML load errors */
	public static final String EA_UML_ERROR_MARKER_TYPE = "com.syvilia.bridges.ea.uml.loaderror"; //$NON-NLS-1$

	/** supported content types of this factory */
	public static final java.util.Set<java.lang.String> CONTENT_TYPES = Collections.unmodifiableSet(new HashSet<java.lang.String>() {
		// The double-brace initializer makes an anonymous subclass of HashSet, which is
		// Serializable, so it declares its own serialVersionUID. Callers only see the unmodifiable
		// wrapper, so the set cannot change after class initialization.
		private static final long serialVersionUID = 1L;
		{
			// Entries are matched with String.equals, so each id must be listed in its exact
			// spelling and case. The order of the add calls does not matter in a HashSet, and a
			// repeated add would be ignored.
			add("com.syvilia.bridges.ea.uml"); //$NON-NLS-1$
			// Besides this plugin's own content type, the set also accepts the generic UML2 and
			// OMG UML content type ids listed below, so resources of those types count as
			// supported by this factory too.
			add("org.eclipse.uml2"); //$NON-NLS-1$
			add("org.omg.uml_2_2"); //$NON-NLS-1$
			add("org.eclipse.uml2.uml_2_1_0"); //$NON-NLS-1$
			add("org.omg.uml_2_1_1"); //$NON-NLS-1$
			add("org.omg.uml_2_1"); //$NON-NLS-1$
		}
	});

	/** id of the extension point to extend the primitive types library */
	public static final String PRIMITIVE_TYPES_EXTENSION_POINT_ID = "com.syvilia.bridges.ea.uml.primitiveTypesLibrary"; //$NON-NLS-1$

	/** id of the extension point to extend the stereotype resolution strategy */
	public static final String STEREOTYPE_RESOLUTION_EXTENSION_ID = "com.syvilia.bridges.ea.uml.stereotypeResolutionStrategy"; //$NON-NLS-1$

	/** id of the extension point to extend EA element contribution */
	public static final String ELEMENT_CONTRIBUTOR_EXTENSION_ID = "com.syvilia.bridges.ea.uml.elementContributor"; //$NON-NLS-1$

	/** Package hiding tag to hide packages,
	 * e.g. by adding a tagged value with this name.
	 */
	public static final String HIDE_PACKAGE_TAG = "EABridge-hidePackage"; //$NON-NLS-1$

	/** UML meta type stereotypes to be ignored */
	public static final java.util.Set<java.lang.String> METATYPE_STEREOTYPES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList(
		"componentRealization", "componentrealization", //$NON-NLS-1$ //$NON-NLS-2$
		"datastore", //$NON-NLS-1$
		"dataType", "datatype", //$NON-NLS-1$ //$NON-NLS-2$
		"enum", "enumeration", "Enumeration", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		"interface", "interfaceRealization", "interfacerealization", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		"import", "merge", "metaclass", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		"primitiveType", "primitivetype", //$NON-NLS-1$ //$NON-NLS-2$
		"signal", //$NON-NLS-1$
		"usage", //$NON-NLS-1$
		"extends", //$NON-NLS-1$
		"profile", "stereotype", //$NON-NLS-1$ //$NON-NLS-2$
		"taggedValue", "taggedvalue"))); //$NON-NLS-1$ //$NON-NLS-2$

	/** Supported EA Database versions. */
	public static final java.util.Set<java.lang.String> SUPPORTED_EA_DB_VERSIONS = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList(
		"4.01", //$NON-NLS-1$
		"7.0"))); //$NON-NLS-1$
}
