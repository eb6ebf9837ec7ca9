/*
 * Names the t_connectortypes table and its two columns, Connector_Type and Description, both
 * listed in TABLE_COLUMNS.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IConnectortypesRow {

	public final static String TABLE = "t_connectortypes";

	public final static String COL_CONNECTOR_TYPE = "Connector_Type";
	public final static String COL_DESCRIPTION = "Description";

	public final static String[] TABLE_COLUMNS = { COL_CONNECTOR_TYPE, COL_DESCRIPTION };
}
