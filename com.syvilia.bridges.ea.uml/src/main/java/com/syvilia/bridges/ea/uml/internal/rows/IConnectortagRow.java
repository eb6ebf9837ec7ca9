/*
 * Names the t_connectortag table and its six columns. The names are the same as in t_attributetag,
 * so the same column strings address both tag tables.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IConnectortagRow {
	public final static String TABLE = "t_connectortag";

	public final static String COL_EA_GUID = "ea_guid";
	public final static String COL_ELEMENTID = "ElementID";
	public final static String COL_NOTES = "NOTES";
	public final static String COL_PROPERTY = "Property";
	public final static String COL_PROPERTYID = "PropertyID";
	public final static String COL_VALUE = "VALUE";

	public final static String[] TABLE_COLUMNS = { COL_EA_GUID, COL_ELEMENTID, COL_NOTES, COL_PROPERTY, COL_PROPERTYID,
			COL_VALUE };

}
