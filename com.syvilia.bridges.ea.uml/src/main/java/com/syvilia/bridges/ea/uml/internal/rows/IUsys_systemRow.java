/*
 * Constants naming the usys_system table and its two columns, property then value.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IUsys_systemRow {

	public static final String TABLE = "usys_system"; //$NON-NLS-1$
	public static final String COL_PROPERTY = "Property";
	public static final String COL_VALUE = "Value";

	public static final String[] TABLE_COLUMNS = { COL_PROPERTY, COL_VALUE };
}
