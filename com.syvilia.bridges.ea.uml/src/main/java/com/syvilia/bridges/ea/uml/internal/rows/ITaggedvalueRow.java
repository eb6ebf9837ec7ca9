/*
 * Constants for the t_taggedvalue table, its five columns and one separator string; the columns
 * are gathered alphabetically in TABLE_COLUMNS.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

@SuppressWarnings({ "javadoc" })
public interface ITaggedvalueRow {

	static final String TABLE = "t_taggedvalue"; //$NON-NLS-1$
	static final String COL_ELEMENTID = "ElementID"; //$NON-NLS-1$
	static final String COL_NOTES = "Notes"; //$NON-NLS-1$
	static final String COL_PROPERTYID = "PropertyID"; //$NON-NLS-1$
	static final String COL_TAGVALUE = "TagValue"; //$NON-NLS-1$
	static final String COL_BASECLASS = "BaseClass"; //$NON-NLS-1$

	// Not a column name, and deliberately absent from TABLE_COLUMNS; it is a marker text kept
	// beside the column names.
	static final String TAGGED_VALUE_NOTES_SEPARATOR = "$ea_notes="; //$NON-NLS-1$

	static final String[] TABLE_COLUMNS = { COL_BASECLASS, COL_ELEMENTID, COL_NOTES, COL_PROPERTYID, COL_TAGVALUE };
}
