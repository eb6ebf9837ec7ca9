/*
 * Holds shared strings for load diagnostics: an annotation source URI, keys and texts for the
 * incomplete-support and disabled-support notices, and format strings for cross-reference errors
 * and type warnings. Callers fill the %s placeholders with String.format.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

public interface ILoaderConstants {

	String LOAD_INFO_SOURCE_URI = "http://com.syvilia.bridges.ea.uml/LoadInfo"; //$NON-NLS-1$
	/**
	 * Each key is paired with the value constant of the same prefix below.
	 */
	String INCOMPLETE_DISCLAIMER_KEY = "Incomplete Info"; //$NON-NLS-1$
	String DISABLED_DISCLAIMER_KEY = "Disabled Info"; //$NON-NLS-1$

	@SuppressWarnings("nls")
	String SUPPORT_EMAIL = "support@vendor.example";
	@SuppressWarnings("nls")
	String INCOMPLETE_DISCLAIMER_VALUE =
			"UML %s support is not yet fully supported by the SYVILIA EA-Bridge. This model element is only partially loaded and/or " +
					"write support is not possible or limited. Please contact us for requesting further, currently not yet supported UML features: " + SUPPORT_EMAIL;
	@SuppressWarnings("nls")
	String DISABLED_DISCLAIMER_VALUE = "Support for UML %s is currently disabled; please enable it in preferences and reload the model.";

	@SuppressWarnings("nls")
	String LOAD_ERROR_XREF = "Could not resolve cross-reference: %s";
	@SuppressWarnings("nls")
	String LOAD_ERROR_XREF_EXCEPTION = "Unexpected exception occurred while resolving cross-reference: %s";
	/**
	 * Takes three arguments in this order: the expected type, the actual type and the reference
	 * details.
	 */
	@SuppressWarnings("nls")
	String LOAD_ERROR_INVALID_TYPE = "Failed to set cross reference because target is not of type '%s' but '%s': %s";
	/**
	 * The first %s comes directly after "cross-reference" with no space, so the caller must supply
	 * its own leading space or an empty string.
	 */
	@SuppressWarnings("nls")
	String LOAD_ERROR_XREF_HIDDEN_PACKAGE = "Could not resolve cross-reference%s to %s because it is contained inside the hidden package '%s'";
	@SuppressWarnings("nls")
	String LOAD_ERROR_AMBIGUOUS_TYPE_NAME = "Could not resolve cross-reference to '%s' because it is not referenced by ID and there exist multiple elements of the same name.";

	@SuppressWarnings("nls")
	String LOAD_WARNING_ASTERISK =
			"Type has asterisk (%s) - but modeling pointers this way is not allowed in UML";
	@SuppressWarnings("nls")
	String LOAD_WARNING_CONST =
			"Type has preceding 'const' (%s) - modeling pointers this way is not allowed in UML";
	@SuppressWarnings("nls")
	String LOAD_WARNING_ASTERISK_CONST =
			"Type has preceding 'const' and an asterisk (%s) - modeling pointers this way is not allowed in UML";
	@SuppressWarnings("nls")
	String LOAD_WARNING_UNMATCHED_NAME =
			"Resolved element by guid or id does not match entered name: %s";

}
