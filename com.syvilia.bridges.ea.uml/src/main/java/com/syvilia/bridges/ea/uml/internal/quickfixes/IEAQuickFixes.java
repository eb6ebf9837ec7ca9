/*
 * Holds the string keys of three quick fixes: two for a broken type reference and one for an
 * invalid name.
 */
package com.syvilia.bridges.ea.uml.internal.quickfixes;

/**
 * Quick fix identifiers for EA.
 *
 */
public interface IEAQuickFixes {

	public static final String FIX_BROKEN_TYPE__UNSET_REF = "brokenTypeUnsetRef";
	public static final String FIX_BROKEN_TYPE__SELECT_ELEMENT = "brokenTypeSelectElement";
	
	public static final String FIX_INVALID_NAME__REMOVE_LINE_BREAKS = "invalidNameRemoveLineBreaks";
}
