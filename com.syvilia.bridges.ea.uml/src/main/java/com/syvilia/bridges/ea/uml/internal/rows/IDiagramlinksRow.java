/*
 * Names the t_diagramlinks table and its seven columns, all of them listed in TABLE_COLUMNS.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IDiagramlinksRow {
	public final static String TABLE = "t_diagramlinks";

	/**
	 * Spelled ConnectorID without an underscore, unlike Connector_ID in t_connector, though both
	 * name a connector id.
	 */
	public final static String COL_CONNECTORID = "ConnectorID";
	public final static String COL_DIAGRAMID = "DiagramID";
	public final static String COL_GEOMETRY = "Geometry";
	public final static String COL_HIDDEN = "Hidden";
	public final static String COL_INSTANCE_ID = "Instance_ID";
	public final static String COL_PATH = "Path";
	public final static String COL_STYLE = "Style";

	public final static String[] TABLE_COLUMNS = { COL_CONNECTORID, COL_DIAGRAMID, COL_GEOMETRY, COL_HIDDEN,
			COL_INSTANCE_ID, COL_PATH, COL_STYLE };

}
