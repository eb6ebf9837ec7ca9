/*
 * Names the t_objectproperties table and its six columns, all of them listed in TABLE_COLUMNS.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IObjectpropertiesRow {
	public final static String TABLE = "t_objectproperties";

	public final static String COL_EA_GUID = "ea_guid";
	public final static String COL_NOTES = "Notes";
	public final static String COL_OBJECT_ID = "Object_ID";
	public final static String COL_PROPERTY = "Property";
	public final static String COL_PROPERTYID = "PropertyID";
	/**
	 * Spelled Value in mixed case, while both tag tables use VALUE and NOTES in upper case.
	 */
	public final static String COL_VALUE = "Value";

	public final static String[] TABLE_COLUMNS = { COL_EA_GUID, COL_NOTES, COL_OBJECT_ID, COL_PROPERTY, COL_PROPERTYID,
			COL_VALUE };

}
