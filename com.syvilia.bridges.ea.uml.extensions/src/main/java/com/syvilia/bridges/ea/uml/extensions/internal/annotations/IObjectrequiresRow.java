/*
 * Names the t_objectrequires table and its ten columns as constants, and TABLE_COLUMNS lists each
 * column constant once, in alphabetical order.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

@SuppressWarnings("javadoc")
public interface IObjectrequiresRow {
	String TABLE = "t_objectrequires";

	String COL_DIFFICULTY = "Difficulty";
	String COL_LASTUPDATE = "LastUpdate";
	String COL_NOTES = "Notes";
	String COL_OBJECT_ID = "Object_ID";
	String COL_PRIORITY = "Priority";
	String COL_REQID = "ReqID";
	String COL_REQTYPE = "ReqType";
	String COL_REQUIREMENT = "Requirement";
	String COL_STABILITY = "Stability";
	String COL_STATUS = "Status";

	/**
	 * Adding a column means adding both its constant and an entry here.
	 */
	String[] TABLE_COLUMNS = {
		COL_DIFFICULTY,
		COL_LASTUPDATE,
		COL_NOTES,
		COL_OBJECT_ID,
		COL_PRIORITY,
		COL_REQID,
		COL_REQTYPE,
		COL_REQUIREMENT,
		COL_STABILITY,
		COL_STATUS
	};
}
