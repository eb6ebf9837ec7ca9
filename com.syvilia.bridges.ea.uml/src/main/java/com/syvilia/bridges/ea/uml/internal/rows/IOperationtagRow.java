/*
 * Constants naming the t_operationtag table and its six columns, listed in TABLE_COLUMNS.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

@SuppressWarnings({ "javadoc" })
public interface IOperationtagRow {

	final static String TABLE = "t_operationtag"; //$NON-NLS-1$
	final static String COL_EA_GUID = "ea_guid"; //$NON-NLS-1$
	final static String COL_ELEMENTID = "ElementID"; //$NON-NLS-1$
	// This value and COL_VALUE are upper case, while the other names in this interface are mixed
	// case; keep the spelling as given.
	final static String COL_NOTES = "NOTES"; //$NON-NLS-1$
	final static String COL_PROPERTY = "Property"; //$NON-NLS-1$
	final static String COL_PROPERTYID = "PropertyID"; //$NON-NLS-1$
	final static String COL_VALUE = "VALUE"; //$NON-NLS-1$

	static final String[] TABLE_COLUMNS = { COL_EA_GUID, COL_ELEMENTID, COL_NOTES, COL_PROPERTY, COL_PROPERTYID,
			COL_VALUE };
}
