/*
 * Names the t_diagramobjects table and its nine columns, all of them listed in TABLE_COLUMNS.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IDiagramobjectsRow {
	public final static String TABLE = "t_diagramobjects";

	/**
	 * Diagram_ID has an underscore here, while t_connector and t_diagramlinks spell it DiagramID.
	 */
	public final static String COL_DIAGRAM_ID = "Diagram_ID";
	public final static String COL_INSTANCE_ID = "Instance_ID";
	public final static String COL_OBJECT_ID = "Object_ID";
	public final static String COL_OBJECTSTYLE = "ObjectStyle";
	/**
	 * The four Rect constants appear in TABLE_COLUMNS in the order bottom, left, right, top.
	 */
	public final static String COL_RECTBOTTOM = "RectBottom";
	public final static String COL_RECTLEFT = "RectLeft";
	public final static String COL_RECTRIGHT = "RectRight";
	public final static String COL_RECTTOP = "RectTop";
	public final static String COL_SEQUENCE = "Sequence";

	public final static String[] TABLE_COLUMNS = { COL_DIAGRAM_ID, COL_INSTANCE_ID, COL_OBJECT_ID, COL_OBJECTSTYLE,
			COL_RECTBOTTOM, COL_RECTLEFT, COL_RECTRIGHT, COL_RECTTOP, COL_SEQUENCE };
}
