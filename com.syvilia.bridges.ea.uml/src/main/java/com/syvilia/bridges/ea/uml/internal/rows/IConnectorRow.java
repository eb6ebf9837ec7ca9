/*
 * Names the t_connector table, its columns and the text values of its Direction column. Each end
 * of a connector has a matching group of fifteen columns, Source and Dest, that share the same
 * suffixes, plus Start_Object_ID and End_Object_ID. TABLE_COLUMNS gathers every COL_ constant. The
 * four DIRECTION_ strings are column values, not column names, and are kept out of that array.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

public interface IConnectorRow {
	public final static String TABLE = "t_connector";

	/**
	 * Spelled Connector_ID with an underscore here, while t_diagramlinks and t_connectorconstraint
	 * spell it ConnectorID. Always take the constant from the interface of the table being
	 * queried.
	 */
	public final static String COL_CONNECTOR_ID = "Connector_ID";
	/**
	 * Same text as the Connector_Type constant of IConnectortypesRow, so the two tables can be
	 * joined on that name.
	 */
	public final static String COL_CONNECTOR_TYPE = "Connector_Type";
	public final static String COL_DESTACCESS = "DestAccess";
	public final static String COL_DESTCARD = "DestCard";
	public final static String COL_DESTCHANGEABLE = "DestChangeable";
	public final static String COL_DESTCONSTRAINT = "DestConstraint";
	public final static String COL_DESTCONTAINMENT = "DestContainment";
	public final static String COL_DESTELEMENT = "DestElement";
	public final static String COL_DESTISAGGREGATE = "DestIsAggregate";
	public final static String COL_DESTISNAVIGABLE = "DestIsNavigable";
	public final static String COL_DESTISORDERED = "DestIsOrdered";
	public final static String COL_DESTQUALIFIER = "DestQualifier";
	public final static String COL_DESTROLE = "DestRole";
	public final static String COL_DESTROLENOTE = "DestRoleNote";
	public final static String COL_DESTROLETYPE = "DestRoleType";
	public final static String COL_DESTSTEREOTYPE = "DestStereotype";
	public final static String COL_DESTSTYLE = "DestStyle";
	/**
	 * DiagramID has no underscore here, unlike Diagram_ID in t_object and t_diagramobjects.
	 */
	public final static String COL_DIAGRAMID = "DiagramID";
	public final static String COL_DIRECTION = "Direction";
	public final static String COL_EA_GUID = "ea_guid";
	public final static String COL_END_OBJECT_ID = "End_Object_ID";
	public final static String COL_ISLEAF = "IsLeaf";
	public final static String COL_ISROOT = "IsRoot";
	public final static String COL_ISSIGNAL = "IsSignal";
	public final static String COL_ISSPEC = "IsSpec";
	public final static String COL_NAME = "Name";
	public final static String COL_NOTES = "Notes";
	/**
	 * The PDATA1 to PDATA5 names repeat those in t_object. Each constant still belongs to its own
	 * table.
	 */
	public final static String COL_PDATA1 = "PDATA1";
	public final static String COL_PDATA2 = "PDATA2";
	public final static String COL_PDATA3 = "PDATA3";
	public final static String COL_PDATA4 = "PDATA4";
	public final static String COL_PDATA5 = "PDATA5";
	public final static String COL_SEQNO = "SeqNo";
	public final static String COL_SOURCEACCESS = "SourceAccess";
	public final static String COL_SOURCECARD = "SourceCard";
	public final static String COL_SOURCECHANGEABLE = "SourceChangeable";
	public final static String COL_SOURCECONSTRAINT = "SourceConstraint";
	public final static String COL_SOURCECONTAINMENT = "SourceContainment";
	public final static String COL_SOURCEELEMENT = "SourceElement";
	public final static String COL_SOURCEISAGGREGATE = "SourceIsAggregate";
	public final static String COL_SOURCEISNAVIGABLE = "SourceIsNavigable";
	public final static String COL_SOURCEISORDERED = "SourceIsOrdered";
	public final static String COL_SOURCEQUALIFIER = "SourceQualifier";
	public final static String COL_SOURCEROLE = "SourceRole";
	public final static String COL_SOURCEROLENOTE = "SourceRoleNote";
	public final static String COL_SOURCEROLETYPE = "SourceRoleType";
	public final static String COL_SOURCESTEREOTYPE = "SourceStereotype";
	public final static String COL_SOURCESTYLE = "SourceStyle";
	public final static String COL_START_OBJECT_ID = "Start_Object_ID";
	public final static String COL_STEREOTYPE = "Stereotype";
	public final static String COL_STYLEEX = "StyleEx";
	public final static String COL_SUBTYPE = "SubType";

	/**
	 * These four strings are possible contents of the Direction column, not column names. They are
	 * kept exactly as written, with spaces, hyphen, arrow and letter case, so editing one changes
	 * what any comparison against it matches.
	 */
	public final static String DIRECTION_SRC_DEST = "Source -> Destination";
	public final static String DIRECTION_DEST_SRC = "Destination -> Source";
	public final static String DIRECTION_BI = "Bi-Directional";
	public final static String DIRECTION_UNSPECIFIED = "Unspecified";

	/**
	 * Covers all fifty-two COL_ constants, the Source and Dest groups included, and none of the
	 * DIRECTION_ values.
	 */
	public final static String[] TABLE_COLUMNS = { COL_CONNECTOR_ID, COL_CONNECTOR_TYPE, COL_DESTACCESS, COL_DESTCARD,
			COL_DESTCHANGEABLE, COL_DESTCONSTRAINT, COL_DESTCONTAINMENT, COL_DESTELEMENT, COL_DESTISAGGREGATE,
			COL_DESTISNAVIGABLE, COL_DESTISORDERED, COL_DESTQUALIFIER, COL_DESTROLE, COL_DESTROLENOTE,
			COL_DESTROLETYPE, COL_DESTSTEREOTYPE, COL_DESTSTYLE, COL_DIAGRAMID, COL_DIRECTION, COL_EA_GUID,
			COL_END_OBJECT_ID, COL_ISLEAF, COL_ISROOT, COL_ISSIGNAL, COL_ISSPEC, COL_NAME, COL_NOTES, COL_PDATA1,
			COL_PDATA2, COL_PDATA3, COL_PDATA4, COL_PDATA5, COL_SEQNO, COL_SOURCEACCESS, COL_SOURCECARD,
			COL_SOURCECHANGEABLE, COL_SOURCECONSTRAINT, COL_SOURCECONTAINMENT, COL_SOURCEELEMENT, COL_SOURCEISAGGREGATE,
			COL_SOURCEISNAVIGABLE, COL_SOURCEISORDERED, COL_SOURCEQUALIFIER, COL_SOURCEROLE, COL_SOURCEROLENOTE,
			COL_SOURCEROLETYPE, COL_SOURCESTEREOTYPE, COL_SOURCESTYLE, COL_START_OBJECT_ID, COL_STEREOTYPE,
			COL_STYLEEX, COL_SUBTYPE };
}
