package com.syvilia.bridges.ea.uml;

/**
 * URI fragment patterns for proxy handling
 */
public interface IEAUMLProxyUriPatterns {

	/**
	 * Every pattern below starts with this id, passed through Pattern.quote so its dots match only
	 * literal dots. PATTERN_ID accepts an optional leading minus, so negative ids such as -12 also
	 * match. PATTERN_GUID accepts braces either raw or percent-encoded as %7B and %7D, since a
	 * GUID in a URI fragment can appear in either form. Group numbers shift with the prefix: in
	 * URI_FRAGMENT_PATTERN__ID group 1 is the object type and group 2 the id, the message end
	 * pattern has two id groups, and in the connector end patterns group 1 is the end index 0 or
	 * 1. The type alternation is built from EAObjectType.values() when the interface is
	 * initialized, so adding or renaming a constant there changes which fragments match.
	 */
	public static final java.lang.String FACTORY_ID = "com.syvilia.bridges.ea.uml"; //$NON-NLS-1$

	/** Numeric Element identifier pattern: group 1 */
	public static final java.lang.String PATTERN_ID = "(\\-?[0-9]+)"; //$NON-NLS-1$

	/** GUID pattern: group 1 */
	public static final java.lang.String PATTERN_GUID = "((?:\\{|%7B)[_a-zA-Z0-9\\-]+(?:\\}|%7D))"; //$NON-NLS-1$

	/** Uniform Resource Identifier fragment pattern for EA object ID */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__ID = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_(" + com.syvilia.bridges.ea.core.utils.JoinStr.join("|",  com.syvilia.bridges.ea.core.internal.utils.EAObjectType.values()) + ")_" + IEAUMLProxyUriPatterns.PATTERN_ID); //$NON-NLS-1$ //$NON-NLS-2$

	/** Uniform Resource Identifier fragment pattern for EA object GUID */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__GUID = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_" + IEAUMLProxyUriPatterns.PATTERN_GUID); //$NON-NLS-1$

	/** Uniform Resource Identifier fragment pattern for interaction part decomposition */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__INTERACTION_PART_DECOMPOSITION = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_interaction_" + IEAUMLProxyUriPatterns.PATTERN_ID); //$NON-NLS-1$

	/** Uniform Resource Identifier fragment pattern for Message Ends */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__MESSAGE_END = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_messageend_" + IEAUMLProxyUriPatterns.PATTERN_ID + "_" + IEAUMLProxyUriPatterns.PATTERN_ID); //$NON-NLS-1$ //$NON-NLS-2$

	/** Uniform Resource Identifier fragment pattern for EA object Connector ID */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__CONNECTOR = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_connector_" + IEAUMLProxyUriPatterns.PATTERN_ID); //$NON-NLS-1$

	/** Uniform Resource Identifier fragment pattern for EA object ProfileDefinition ID */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__PROFILE_DEFINITION = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_profiledefinition_" + IEAUMLProxyUriPatterns.PATTERN_ID); //$NON-NLS-1$

	/** Uniform Resource Identifier fragment pattern for a return parameter */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__RETURN_PARAM = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_returnparam_" + IEAUMLProxyUriPatterns.PATTERN_ID); //$NON-NLS-1$

	/** Uniform Resource Identifier fragment pattern for Comment GUID */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__COMMENT = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_comment_" + IEAUMLProxyUriPatterns.PATTERN_GUID); //$NON-NLS-1$
	/** Uniform Resource Identifier fragment pattern for Constraint GUID */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__CONSTRAINT = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_constraint_" + IEAUMLProxyUriPatterns.PATTERN_GUID); //$NON-NLS-1$

	/** Uniform Resource Identifier fragment pattern for Operation Precondition */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__OPERATION_PRECONDITION = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_precondition_" + IEAUMLProxyUriPatterns.PATTERN_ID); //$NON-NLS-1$
	/** Uniform Resource Identifier fragment pattern for Operation Postcondition */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__OPERATION_POSTCONDITION = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_postcondition_" + IEAUMLProxyUriPatterns.PATTERN_ID); //$NON-NLS-1$

	/** Uniform Resource Identifier fragment pattern for Connector End */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__CONNECTOR_END = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_connectorend([01])_" + IEAUMLProxyUriPatterns.PATTERN_ID); //$NON-NLS-1$
	/** Uniform Resource Identifier fragment pattern for Connector End Comment */
	public static final java.util.regex.Pattern URI_FRAGMENT_PATTERN__CONNECTOR_END_COMMENT = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(IEAUMLProxyUriPatterns.FACTORY_ID) + "_connectorend([01])comment_" + IEAUMLProxyUriPatterns.PATTERN_ID); //$NON-NLS-1$
}
