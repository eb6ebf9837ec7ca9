/*
 * Constants for the t_objecttypes table and its two columns; TABLE_COLUMNS lists the object type
 * column before the description.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IObjecttypesRow {

	public static final String TABLE = "t_objecttypes"; //$NON-NLS-1$
	public static final String COL_DESCRIPTION = "Description";
	public static final String COL_OBJECT_TYPE = "Object_Type";

	public static final String[] TABLE_COLUMNS = { COL_OBJECT_TYPE, COL_DESCRIPTION };
}
